/*
 * Picks the first category as a default only when nothing is selected yet and the list has items;
 * an existing choice is kept.
 */
package com.example.youdex.navigation

import androidx.compose.runtime.MutableState
import com.example.youdex.data.model.SeriesCategory

internal suspend fun selectFirstSeriesCategory(
    categoryItems: List<SeriesCategory>,
    selectedCategoryId: MutableState<String?>
) {
    if (selectedCategoryId.value == null && categoryItems.isNotEmpty()) {
        selectedCategoryId.value = categoryItems.first().id
    }
}

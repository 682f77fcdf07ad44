package com.example.youdex.navigation

import androidx.compose.runtime.MutableState
import com.example.youdex.data.model.MovieCategory
import kotlinx.coroutines.CoroutineScope

/**
 * Selects the first available movie category when none has been chosen yet.
 */
internal class CategorySelector(
    private val categoryItems: List<MovieCategory>,
    private val selectedCategoryId: MutableState<String?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // An existing choice is kept. With no categories the selection stays null, so first() is
        // never called on an empty list.
        if (selectedCategoryId.value == null && categoryItems.isNotEmpty()) {
            selectedCategoryId.value = categoryItems.first().id
        }
    }
}

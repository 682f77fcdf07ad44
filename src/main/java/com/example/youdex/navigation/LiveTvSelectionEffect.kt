/*
 * Copies the saved Live TV category and channel ids from the view model into Compose state,
 * restoring the category first, then a default, then the channel preview.
 */
package com.example.youdex.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ChannelCategory
import com.example.youdex.ui.viewmodel.PlaylistViewModel

internal suspend fun liveTvSelectionEffect(
    categoryItems: List<ChannelCategory>, viewModel: PlaylistViewModel,
    selectedCategory: MutableState<ChannelCategory?>, channels: State<List<Channel>>,
    selectedChannelPreview: MutableState<Channel?>
) {
    // The early return keeps the later first() calls from throwing on an empty list.
    if (categoryItems.isEmpty()) return

    val selectedCategoryId = viewModel.liveTvSelectedCategoryId.value
    val selectedChannelId = viewModel.liveTvSelectedChannelId.value
    // Restore category
    if (!selectedCategoryId.isNullOrEmpty()) {
        val cat = categoryItems.firstOrNull { it.id == selectedCategoryId }
            ?: categoryItems.firstOrNull { it.id == "all" } ?: categoryItems.first()
        selectedCategory.value = cat
    }
    // Default category
    if (selectedCategory.value == null) {
        selectedCategory.value = categoryItems.firstOrNull { it.id == "all" } ?: categoryItems.first()
    }
    // Restore channel
    if (!selectedChannelId.isNullOrEmpty()) {
        // A saved channel absent from the current list sets the preview to null.
        val ch = channels.value.firstOrNull { it.id == selectedChannelId }
        selectedChannelPreview.value = ch
    }

}

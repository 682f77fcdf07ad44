/*
 * Stores a positive measured item count and the list's first visible index as the scroll window;
 * zero or negative counts change nothing.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

private suspend fun updateVisibleWindow(
    count: Int,
    episodeListState: LazyListState,
    visibleCount: MutableState<Int>,
    windowStart: MutableState<Int>
) {
    if (count > 0) {
        visibleCount.value = count
        windowStart.value = episodeListState.firstVisibleItemIndex
    }
}

/*
 * Stores a positive visible item count and takes the list's first visible index as the window
 * start; zero or negative counts change nothing.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal fun windowCountEffect(
    count: Int,
    listState: LazyListState,
    visibleCountState: MutableState<Int>,
    windowStartState: MutableState<Int>
) {
    if (count > 0) {
        visibleCountState.value = count
        windowStartState.value = listState.firstVisibleItemIndex
    }
}

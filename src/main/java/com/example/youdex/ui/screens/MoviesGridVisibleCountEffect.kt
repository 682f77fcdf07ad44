package com.example.youdex.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Receives the number of visible grid items. When it is positive, stores it in [visibleCount] and resets
 * [windowStart] to [LazyGridState.firstVisibleItemIndex].
 */
internal class MoviesGridVisibleCountEffect(
    private val gridState: LazyGridState,
    private val visibleCountDelegate: MutableState<Int>,
    private val windowStartDelegate: MutableState<Int>,
) {
    private var visibleCount by visibleCountDelegate
    private var windowStart by windowStartDelegate

    suspend operator fun invoke(count: Int) {
        // A zero count is ignored, so the key handler keeps its last known window size.
        if (count > 0) {
            visibleCount = count
            // Realigns the window with the grid's actual scroll position.
            windowStart = gridState.firstVisibleItemIndex
        }
    }
}

/*
 * Turns key-down events into focus moves over a flat list laid out `columns` items per row, and
 * into selection of the focused item. The focus index, visible count, window start and current
 * scroll job live in the passed MutableState holders, so the owning composable and
 * MoviesGridVisibleCountEffect share them. Each arrow key clamps the index to the list. If the
 * visible count is known and focus crosses a one-item margin at the window edge, the window shifts
 * and an animated scroll starts, replacing any scroll still running.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Handles key-down events on the movie grid: arrows move the focused index and scroll the grid when the focus
 * nears the edge of the visible window; Enter, numpad Enter, D-pad center and space select the focused movie.
 * Returns false for other events or when the list is empty.
 */
internal class MoviesGridKeyHandler<T>(
    private val movies: List<T>,
    private val columns: Int,
    private val onRequestCategoriesFocus: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val onMovieSelected: (T) -> Unit,
    private val focusedIndexDelegate: MutableState<Int>,
    private val visibleCountDelegate: MutableState<Int>,
    private val windowStartDelegate: MutableState<Int>,
    private val scrollJobDelegate: MutableState<Job?>,
    private val gridState: LazyGridState,
) : (KeyEvent) -> Boolean {
    /**
     * Reads and writes go straight through the shared MutableState, so changes here reach everyone
     * holding the same state.
     */
    private var focusedIndex by focusedIndexDelegate
    private var visibleCount by visibleCountDelegate
    private var windowStart by windowStartDelegate
    private var scrollJob by scrollJobDelegate

    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up and other events are left unconsumed; the empty check also keeps the later
        // movies[focusedIndex] lookup off an empty list.
        if (keyEvent.type != KeyEventType.KeyDown || movies.isEmpty()) {
            return false
        }
        return when (keyEvent.key) {
            Key.DirectionLeft -> {
                // Leftmost column, e.g. columns 4 and index 8: focus leaves the grid for the
                // categories and the index stays unchanged.
                if (focusedIndex % columns == 0) {
                    onRequestCategoriesFocus()
                } else {
                    focusedIndex = (focusedIndex - 1).coerceAtLeast(0)
                    val edgeMargin = 1
                    // A visible count of zero means no count has been reported yet, so focus moves
                    // without scrolling.
                    if (visibleCount > 0 && focusedIndex < windowStart + edgeMargin) {
                        windowStart = focusedIndex
                        // Cancelling first means only the newest scroll target animates.
                        scrollJob?.cancel()
                        scrollJob = coroutineScope.launch { gridState.animateScrollToItem(windowStart) }
                    }
                }
                true
            }
            Key.DirectionRight -> {
                focusedIndex = (focusedIndex + 1).coerceAtMost(movies.lastIndex)
                val edgeMargin = 1
                // Example: window start 0, visible 8, focus moves to 7. Since 7 > 0+8-1-1, the
                // window start becomes 7-8+1+1 = 1, keeping one item past the focus in view.
                if (visibleCount > 0 && focusedIndex > windowStart + visibleCount - 1 - edgeMargin) {
                    windowStart = (focusedIndex - visibleCount + 1 + edgeMargin).coerceAtLeast(0)
                    scrollJob?.cancel()
                    scrollJob = coroutineScope.launch { gridState.animateScrollToItem(windowStart) }
                }
                true
            }
            Key.DirectionUp -> {
                // From the top row this clamps to item 0, e.g. index 2 with 4 columns gives 0.
                focusedIndex = (focusedIndex - columns).coerceAtLeast(0)
                val edgeMargin = 1
                if (visibleCount > 0 && focusedIndex < windowStart + edgeMargin) {
                    windowStart = focusedIndex
                    scrollJob?.cancel()
                    scrollJob = coroutineScope.launch { gridState.animateScrollToItem(windowStart) }
                }
                true
            }
            Key.DirectionDown -> {
                // Past the last row this clamps to the last item, which may be in a different
                // column.
                focusedIndex = (focusedIndex + columns).coerceAtMost(movies.lastIndex)
                val edgeMargin = 1
                if (visibleCount > 0 && focusedIndex > windowStart + visibleCount - 1 - edgeMargin) {
                    windowStart = (focusedIndex - visibleCount + 1 + edgeMargin).coerceAtLeast(0)
                    scrollJob?.cancel()
                    scrollJob = coroutineScope.launch { gridState.animateScrollToItem(windowStart) }
                }
                true
            }
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter, Key.Spacebar -> {
                onMovieSelected(movies[focusedIndex])
                true
            }
            else -> false
        }
    }
}

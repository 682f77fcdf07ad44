/*
 * Turns key-down events into top-menu navigation while the menu is active. The handler is itself a
 * function from KeyEvent to Boolean, built with fixed menu state. Left and right report a clamped
 * index through onMenuIndexChange and move focus with requestMenuFocus. Down passes focus to the
 * categories, and confirm keys run the action for the current index. Because menuIndex is fixed at
 * construction, a later press only moves on from the new index if the handler is recreated with
 * it.
 */
package com.example.youdex.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TopMenuKeyHandler(
    private val menuActive: Boolean,
    private val menuIndex: Int,
    private val onMenuIndexChange: (Int) -> Unit,
    private val onRequestCategoriesFocus: () -> Unit,
    private val onNavigateToHome: () -> Unit,
    private val onNavigateToLiveTV: () -> Unit,
    private val onNavigateToMovies: () -> Unit,
    private val onNavigateToSeries: () -> Unit,
    private val onSearch: () -> Unit,
    private val focusScope: CoroutineScope,
    private val homeRequester: FocusRequester,
    private val liveRequester: FocusRequester,
    private val moviesRequester: FocusRequester,
    private val seriesRequester: FocusRequester,
    private val searchRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up events and any key while the menu is inactive return false, so other handlers
        // still receive them.
        if (keyEvent.type != KeyEventType.KeyDown || !menuActive) return false
        var handled = false
        when (keyEvent.key) {
            Key.DirectionLeft -> {
                // Clamps at the first item, so 2 becomes 1 and 0 stays 0. The callback and focus
                // request still run at the edge.
                val newIndex = (menuIndex - 1).coerceAtLeast(0)
                onMenuIndexChange(newIndex)
                requestMenuFocus(focusScope, homeRequester, liveRequester, moviesRequester, seriesRequester, searchRequester, newIndex)
                handled = true
            }
            Key.DirectionRight -> {
                // Menu items are indexed 0..4 (home, live TV, movies, series, search)
                val newIndex = (menuIndex + 1).coerceAtMost(4)
                onMenuIndexChange(newIndex)
                requestMenuFocus(focusScope, homeRequester, liveRequester, moviesRequester, seriesRequester, searchRequester, newIndex)
                handled = true
            }
            Key.DirectionDown -> {
                // Down is consumed without changing the menu index.
                onRequestCategoriesFocus()
                handled = true
            }
            Key.Enter,
            Key.NumPadEnter,
            Key.DirectionCenter,
            Key.Spacebar -> {
                // An index outside 0..4 runs no action, but the key is still reported as handled.
                when (menuIndex) {
                    0 -> onNavigateToHome()
                    1 -> onNavigateToLiveTV()
                    2 -> onNavigateToMovies()
                    3 -> onNavigateToSeries()
                    4 -> onSearch()
                }
                handled = true
            }
        }
        // Keys not listed, such as Up, return false and are left for other handlers.
        return handled
    }
}

/**
 * Moves focus to the top-menu item at index: 0 home, 1 live TV, 2 movies, 3 series, 4 search.
 */
fun requestMenuFocus(
    focusScope: CoroutineScope,
    homeRequester: FocusRequester,
    liveRequester: FocusRequester,
    moviesRequester: FocusRequester,
    seriesRequester: FocusRequester,
    searchRequester: FocusRequester,
    index: Int
) {
    // Any index other than 0 to 3, including negative ones, selects searchRequester.
    val requester = when (index) {
        0 -> homeRequester
        1 -> liveRequester
        2 -> moviesRequester
        3 -> seriesRequester
        else -> searchRequester
    }
    // The focus request runs in focusScope, so its timing follows that scope's dispatcher.
    focusScope.launch { requester.requestFocus() }
}

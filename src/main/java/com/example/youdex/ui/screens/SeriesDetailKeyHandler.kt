/*
 * Turns D-pad and confirm key presses on a series detail screen into focus moves among four
 * sections, identified by the focusBack, focusSeason, focusFavorite and focusEpisode values passed
 * in. The handler keeps no focus state of its own: every position lives in caller-owned
 * MutableState fields that it reads and writes. On each key-down it regroups the episodes by
 * season, sorts the season numbers and takes the focused season's episodes in episode order.
 * Moving through the episode list shifts windowStart and scrolls the LazyListState from a launched
 * coroutine, but only while visibleCount is positive. Confirm keys call onClose, onFavoriteClick
 * or onEpisodeSelected, or commit the focused season to selectedSeason.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import com.example.youdex.data.model.Episode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SeriesDetailKeyHandler(
    private val episodes: List<Episode>,
    private val focusBack: Int,
    private val focusSeason: Int,
    private val focusFavorite: Int,
    private val focusEpisode: Int,
    private val coroutineScope: CoroutineScope,
    private val onClose: () -> Unit,
    private val onFavoriteClick: () -> Unit,
    private val focusedSeasonIndex: MutableState<Int>,
    private val focusSection: MutableState<Int>,
    private val focusedEpisodeIndex: MutableState<Int>,
    private val visibleCount: MutableState<Int>,
    private val windowStart: MutableState<Int>,
    private val episodeListState: LazyListState,
    private val selectedSeason: MutableState<Int?>,
    private val onEpisodeSelected: (Episode) -> Unit
) : (KeyEvent) -> Boolean {
    /**
     * Unwrapping to the native event lets this object serve anywhere a (KeyEvent) -> Boolean is
     * expected.
     */
    override fun invoke(event: KeyEvent): Boolean = handleKeyEvent(event.nativeKeyEvent)

    fun handleKeyEvent(event: android.view.KeyEvent): Boolean {
        // Key-up and repeat-free other actions return false, so each physical press moves focus
        // once.
        if (event.action != android.view.KeyEvent.ACTION_DOWN) return false

        // For example, episodes from seasons 2, 1 and 2 give the sorted seasons [1, 2].
        val grouped = episodes.groupBy { it.season }
        val seasons = grouped.keys.sorted()
        val hasSeasons = seasons.isNotEmpty()
        // focusedSeasonIndex indexes the sorted list rather than holding a season number, so with
        // seasons [1, 3] index 1 means season 3; an index out of range yields null and no
        // episodes.
        val currentSeason = seasons.getOrNull(focusedSeasonIndex.value)
        val seasonEpisodes = currentSeason
            ?.let { grouped[it]?.sortedBy { episode -> episode.episode } }
            .orEmpty()
        var handled = false

        // Keys not matched below leave handled false, so the event can reach other handlers.
        when (androidx.compose.ui.input.key.KeyEvent(event).key) {
            Key.DirectionLeft -> {
                when (focusSection.value) {
                    focusBack -> Unit
                    // At the first season, Left leaves the season row for Back.
                    focusSeason -> if (focusedSeasonIndex.value > 0) {
                        focusedSeasonIndex.value = (focusedSeasonIndex.value - 1).coerceAtLeast(0)
                    } else {
                        focusSection.value = focusBack
                    }
                    // Favorite sits right of the season row, so Left lands on the last season, or
                    // on Back when there are none.
                    focusFavorite -> {
                        if (hasSeasons) {
                            focusSection.value = focusSeason
                            focusedSeasonIndex.value = seasons.lastIndex.coerceAtLeast(0)
                        } else {
                            focusSection.value = focusBack
                        }
                    }
                    // focusedSeasonIndex is left as it was, so the previously focused season
                    // regains focus.
                    focusEpisode -> {
                        focusSection.value = if (hasSeasons) focusSeason else focusBack
                    }
                }
                handled = true
            }
            Key.DirectionRight -> {
                when (focusSection.value) {
                    // Right from Back enters the row at its first season, or skips to Favorite
                    // when there are no seasons.
                    focusBack -> {
                        if (hasSeasons) {
                            focusSection.value = focusSeason
                            focusedSeasonIndex.value = 0
                        } else {
                            focusSection.value = focusFavorite
                        }
                    }
                    focusSeason -> {
                        if (hasSeasons) {
                            if (focusedSeasonIndex.value < seasons.lastIndex) {
                                focusedSeasonIndex.value =
                                    (focusedSeasonIndex.value + 1).coerceAtMost(seasons.lastIndex)
                            } else {
                                // Right past the last season moves on to Favorite.
                                focusSection.value = focusFavorite
                            }
                        }
                    }
                    focusFavorite -> {
                        // no-op
                    }
                }
                handled = true
            }
            Key.DirectionUp -> {
                when (focusSection.value) {
                    focusBack -> {
                        // no-op (already at top)
                    }
                    focusSeason, focusFavorite -> focusSection.value = focusBack
                    focusEpisode -> {
                        // With windowStart 3, moving from 5 to 4 keeps the window, since 4 is not
                        // below 3 + 1; moving from 4 to 3 resets windowStart to 3.
                        if (focusedEpisodeIndex.value > 0) {
                            focusedEpisodeIndex.value = (focusedEpisodeIndex.value - 1).coerceAtLeast(0)
                            val wrapThreshold = 1
                            if (visibleCount.value > 0 &&
                                focusedEpisodeIndex.value < windowStart.value + wrapThreshold
                            ) {
                                windowStart.value = focusedEpisodeIndex.value
                                // animateScrollToItem suspends, so it runs in a launched coroutine
                                // and reads windowStart when it starts.
                                coroutineScope.launch {
                                    episodeListState.animateScrollToItem(windowStart.value)
                                }
                            }
                        } else {
                            // At the first episode, Up leaves the list for the season row, or for
                            // Back when there are no seasons.
                            focusSection.value = if (hasSeasons) focusSeason else focusBack
                        }
                    }
                }
                handled = true
            }
            Key.DirectionDown -> {
                when (focusSection.value) {
                    // focusedEpisodeIndex is not reset, so focus returns to the last focused
                    // episode.
                    focusBack, focusSeason, focusFavorite -> focusSection.value = focusEpisode
                    focusEpisode -> {
                        if (seasonEpisodes.isNotEmpty()) {
                            focusedEpisodeIndex.value =
                                (focusedEpisodeIndex.value + 1).coerceAtMost(seasonEpisodes.lastIndex)
                            val wrapThreshold = 1
                            // With visibleCount 5 and windowStart 0, the limit is 3; moving to
                            // index 4 sets windowStart to 4 - 5 + 1 + 1 = 1, keeping one row below
                            // the focused episode visible.
                            if (visibleCount.value > 0 &&
                                focusedEpisodeIndex.value >
                                windowStart.value + visibleCount.value - 1 - wrapThreshold
                            ) {
                                windowStart.value =
                                    (focusedEpisodeIndex.value - visibleCount.value + 1 + wrapThreshold)
                                        .coerceAtLeast(0)
                                coroutineScope.launch {
                                    episodeListState.animateScrollToItem(windowStart.value)
                                }
                            }
                        }
                    }
                }
                handled = true
            }
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter, Key.Spacebar -> {
                when (focusSection.value) {
                    focusBack -> onClose()
                    focusFavorite -> onFavoriteClick()
                    // Committing a season moves focus into its episodes without resetting
                    // focusedEpisodeIndex.
                    focusSeason -> {
                        currentSeason?.let {
                            selectedSeason.value = it
                            focusSection.value = focusEpisode
                        }
                    }
                    focusEpisode -> {
                        // getOrNull ignores an index beyond a shorter season's list.
                        seasonEpisodes.getOrNull(focusedEpisodeIndex.value)?.let { episode ->
                            onEpisodeSelected(episode)
                        }
                    }
                }
                handled = true
            }
        }

        return handled
    }
}

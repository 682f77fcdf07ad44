/*
 * Draws one lazy grid cell: the movie at the given index becomes a MovieCard with remembered click
 * and favorite callbacks, highlighted when its index equals the shared focused index.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import com.example.youdex.data.model.Movie

internal class MoviesGridItemContent(
    private val items: List<Movie>,
    private val onMovieSelected: (Movie) -> Unit,
    private val onToggleFavorite: (Movie) -> Unit,
    private val itemHeight: Dp,
    private val focusedIndexState: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val movie = items[index]
        // Remembered per callback and movie, so both handlers stay the same objects between
        // recompositions until either input changes.
        val onSelect = remember(onMovieSelected, movie) { MoviesGridMovieSelect(onMovieSelected, movie) }
        val onFavorite = remember(onToggleFavorite, movie) { { onToggleFavorite(movie) } }
        MovieCard(
            movie = movie,
            onClick = onSelect,
            onToggleFavorite = onFavorite,
            isFocused = index == focusedIndexState.value,
            itemHeight = itemHeight
        )
    }
}

/*
 * Binds one movie to its selection callback as a no-argument function that calls the callback with
 * it.
 */
package com.example.youdex.ui.screens

import com.example.youdex.data.model.Movie

/**
 * Selects [movie] through [onMovieSelected].
 */
internal class MoviesGridMovieSelect(
    private val onMovieSelected: (Movie) -> Unit,
    private val movie: Movie,
) : () -> Unit {
    override fun invoke() {
        onMovieSelected(movie)
    }
}

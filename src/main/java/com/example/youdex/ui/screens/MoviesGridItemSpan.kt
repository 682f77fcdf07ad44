/*
 * Adapts a per-movie span function to the grid's index-based span callback by looking up the movie
 * at each index before delegating, so the index must lie within items.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.example.youdex.data.model.Movie

internal class MoviesGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Movie) -> GridItemSpan,
    private val items: List<Movie>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}

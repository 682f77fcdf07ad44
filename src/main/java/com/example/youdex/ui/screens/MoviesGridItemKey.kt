/*
 * Supplies each grid item key by passing the index and its movie to the given key function.
 */
package com.example.youdex.ui.screens

import com.example.youdex.data.model.Movie

internal class MoviesGridItemKey(
    private val key: (Int, Movie) -> Any,
    private val items: List<Movie>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

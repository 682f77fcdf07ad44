package com.example.youdex.ui.screens

import com.example.youdex.data.model.Movie

/**
 * Returns null for every valid index; an out-of-range index throws.
 */
internal class MoviesGridItemContentType(
    private val items: List<Movie>
) : (Int) -> Any? {
    // Items have no content type; the item is still looked up by index.
    override fun invoke(index: Int): Any? = items[index].let { null }
}

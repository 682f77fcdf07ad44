/*
 * Adapts an (index, item) key function into an index-only one.
 */
package com.example.youdex.ui.screens

class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}

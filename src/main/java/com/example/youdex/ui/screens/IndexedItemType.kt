/*
 * Returns null for every index after reading that item.
 */
package com.example.youdex.ui.screens

class IndexedItemType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

package com.example.youdex.data.repository

import kotlin.comparisons.compareValues
import kotlin.text.toIntOrNull

// Orders map entries by their key read as a number; non-numeric keys count as 0
class EpisodeKeyComparator<V> : Comparator<Map.Entry<String, V>> {
    /**
     * Numeric order puts "9" before "10", unlike string order. Non-numeric keys all tie with "0".
     */
    override fun compare(a: Map.Entry<String, V>, b: Map.Entry<String, V>): Int =
        compareValues(a.key.toIntOrNull() ?: 0, b.key.toIntOrNull() ?: 0)
}

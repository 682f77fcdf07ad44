/*
 * Orders watch history newest first; swapping the arguments to compareValues also puts entries
 * with null lastWatched last.
 */
package com.example.youdex.navigation

import com.example.youdex.data.model.WatchHistory

class LastWatchedDescendingComparator : Comparator<WatchHistory> {
    override fun compare(a: WatchHistory, b: WatchHistory): Int {
        return compareValues(b.lastWatched, a.lastWatched)
    }
}

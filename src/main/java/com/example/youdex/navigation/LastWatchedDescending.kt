/*
 * Orders watch history entries by lastWatched, newest first, with null timestamps sorted last.
 */
package com.example.youdex.navigation

import com.example.youdex.data.model.WatchHistory

internal class LastWatchedDescending : Comparator<WatchHistory> {
    override fun compare(a: WatchHistory, b: WatchHistory): Int {
        return compareValues(b.lastWatched, a.lastWatched)
    }
}

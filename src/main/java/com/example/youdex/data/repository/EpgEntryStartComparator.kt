package com.example.youdex.data.repository

import com.example.youdex.api.XtreamEpgEntry
import kotlin.comparisons.compareValues

// Orders EPG entries by their start value
class EpgEntryStartComparator : Comparator<XtreamEpgEntry> {
    /**
     * If start can be null, those entries sort first, since compareValues ranks null lowest.
     */
    override fun compare(a: XtreamEpgEntry, b: XtreamEpgEntry): Int =
        compareValues(a.start, b.start)
}

/*
 * Stores playback progress for one content item and derives the percent watched and whether it is
 * near the end.
 */
package com.example.youdex.data.model

import kotlin.ranges.coerceIn

data class WatchHistory(
    val contentId: String,
    val contentType: ContentType,
    val title: String,
    val position: Long = 0,
    val duration: Long = 0,
    val lastWatched: Long = System.currentTimeMillis(),
    val isCompleted: Boolean = false,
    val episodeId: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val seriesId: String? = null
) {
    fun getProgressPercent(): Int {
        if (duration <= 0) return 0
        // Float ratio, then clamped: 30000 of 120000 gives 25, and an overshooting position caps
        // at 100.
        return ((position.toFloat() / duration.toFloat()) * 100).toInt().coerceIn(0, 100)
    }
    
    fun isNearEnd(): Boolean {
        if (duration <= 0) return false
        // With duration 100000, this counts as near end from position 95000.
        return (duration - position) <= (duration * 0.05f) // Menos de 5% restante
    }
}

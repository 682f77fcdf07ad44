/*
 * Clears series watch history through a dedicated repository call rather than a content-type
 * filter, then confirms it with a toast.
 */
package com.example.youdex.navigation

import android.content.Context
import android.widget.Toast
import com.example.youdex.data.repository.WatchHistoryRepository

class ClearSeriesHistory(
    private val watchHistoryRepository: WatchHistoryRepository,
    private val context: Context,
) {
    suspend operator fun invoke() {
        watchHistoryRepository.clearSeriesHistory()
        // The toast is shown on the calling thread, so invoke needs a Looper thread.
        Toast.makeText(context, "Histórico de séries apagado.", Toast.LENGTH_SHORT).show()
    }
}

/*
 * Deletes watch-history entries of the live TV content type, then shows a short confirmation
 * toast.
 */
package com.example.youdex.navigation

import android.content.Context
import android.widget.Toast
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.repository.WatchHistoryRepository

class ClearLiveTvHistory(
    private val watchHistoryRepository: WatchHistoryRepository,
    private val context: Context,
) {
    suspend operator fun invoke() {
        watchHistoryRepository.clearByType(ContentType.LIVE_TV)
        // There is no switch to Main here, so the caller must already be on a Looper thread for
        // the toast.
        Toast.makeText(context, "Histórico de canais apagado.", Toast.LENGTH_SHORT).show()
    }
}

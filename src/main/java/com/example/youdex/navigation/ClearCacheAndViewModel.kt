/*
 * Clears cached content in two steps: first the repository's stored cache, then, on the main
 * thread, the playlist view model's copy. A short toast then confirms the clear.
 */
package com.example.youdex.navigation

import android.content.Context
import android.widget.Toast
import com.example.youdex.data.repository.ContentCacheRepository
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClearCacheAndViewModel(
    private val contentCacheRepository: ContentCacheRepository,
    private val viewModel: PlaylistViewModel,
    private val context: Context,
) {
    suspend operator fun invoke() {
        // This runs on whatever dispatcher the caller uses, before the switch to Main below.
        contentCacheRepository.clearCache()
        // View model state and the toast must be touched on the main thread
        withContext(Dispatchers.Main) {
            viewModel.clearCache()
            Toast.makeText(context, "Cache apagado.", Toast.LENGTH_SHORT).show()
        }
    }
}

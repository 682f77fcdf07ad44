package com.example.youdex.navigation

import android.util.Log
import androidx.compose.runtime.State
import com.example.youdex.data.model.Movie
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the active playlist into the view model when needed.
 *
 * - if no active playlist is registered, ask the view model to load it;
 * - if an active playlist exists but no movies are loaded yet, load that playlist's channels;
 * - otherwise only log how many movies are already loaded.
 */
internal class ActivePlaylistLoader(
    private val viewModel: PlaylistViewModel,
    private val movies: State<List<Movie>>
) {
    /**
     * If no playlist is registered yet, only the playlist is requested here. Its channels are
     * loaded on a later call, once activePlaylist is set.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val activePlaylist = viewModel.activePlaylist.value

        if (activePlaylist == null) {
            viewModel.loadActivePlaylist()
        } else if (movies.value.isEmpty()) {
            Log.d("NavGraph", "\uD83D\uDCE5 Carregando playlist ativa para Movies...")
            // This runs only when a playlist exists and no movies are loaded, so a filled movie
            // list is not reloaded.
            viewModel.loadChannelsFromPlaylist(activePlaylist)
        } else {
            Log.d(
                "NavGraph",
                "\u2705 J\u00E1 temos " +
                    movies.value.size +
                    " filmes carregados"
            )
        }
    }
}

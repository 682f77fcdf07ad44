/*
 * Wires AddPlaylistScreen's result into PlaylistRepository and PlaylistViewModel. On save, it
 * looks for a stored playlist with the same url, username and password. A match is renamed if
 * needed; otherwise a new playlist is created with a time-based id. Either path clears the view
 * model cache when the active playlist's server or user differs, then marks the playlist active,
 * reloads the playlists and the active one, and pops back.
 */
package com.example.youdex.navigation

import android.util.Log

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.repository.PlaylistRepository
import com.example.youdex.ui.screens.AddPlaylistScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel

internal class AddPlaylistDestination(
    private val navController: NavHostController,
    private val playlistRepository: PlaylistRepository,
    private val viewModel: PlaylistViewModel
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = {
            navController.popBackStack()
        }
        val onSave: (String, String, String, String) -> Unit = { name: String, url: String, username: String, password: String ->
            val existingPlaylist = playlistRepository.getPlaylists().find {
                // Null stored credentials compare as empty strings, so a saved M3U playlist with
                // null username and password matches blank input fields.
                it.url == url && (it.username ?: "") == username && (it.password ?: "") == password
            }
            if (existingPlaylist != null) {
                val updatedPlaylist = if (existingPlaylist.name != name) {
                    existingPlaylist.copy(name = name)
                } else {
                    existingPlaylist
                }
                // Only a name change produces a different copy, so the repository is written only
                // when the user renamed an existing entry.
                if (updatedPlaylist != existingPlaylist) {
                    playlistRepository.savePlaylist(updatedPlaylist)
                }
                // As for a new playlist, another user's or server's content is cleared first.
                val currentActive = viewModel.activePlaylist.value
                if (currentActive != null &&
                    (currentActive.url != updatedPlaylist.url || currentActive.username != updatedPlaylist.username)) {
                    viewModel.clearCache()
                }
                // Activation comes before both reloads, so loadActivePlaylist runs only after the
                // repository holds the new id.
                playlistRepository.setActivePlaylist(updatedPlaylist.id)
                viewModel.loadPlaylists()
                viewModel.loadActivePlaylist()
                navController.popBackStack()
            } else {
                // The id is the current time in milliseconds as text. A blank username stores null
                // credentials and type M3U; any other username gives XTREAM. For example, username
                // "" and password "x" store password "x" with type M3U.
                val newPlaylist = Playlist(
                    id = System.currentTimeMillis().toString(),
                    name = name,
                    url = url,
                    username = username.ifBlank { null },
                    password = password.ifBlank { null },
                    type = if (username.isNotBlank()) PlaylistType.XTREAM else PlaylistType.M3U
                )
                val currentActive = viewModel.activePlaylist.value
                // The stored null username is compared as is, so an active M3U playlist and a new
                // M3U one on the same url count as the same user and keep the cache.
                val isDifferentUser = currentActive != null &&
                    (currentActive.url != newPlaylist.url || currentActive.username != newPlaylist.username)
                if (isDifferentUser) {
                    Log.d("NavGraph", "🔄 Nova playlist de usuário/servidor diferente detectada!")
                    Log.d("NavGraph", "🗑️ Limpando cache do usuário anterior...")
                    viewModel.clearCache()
                }
                // The cache is cleared before the save, so the old user's data is gone before the
                // new playlist is stored and activated.
                playlistRepository.savePlaylist(newPlaylist)
                playlistRepository.setActivePlaylist(newPlaylist.id)
                viewModel.loadPlaylists()
                viewModel.loadActivePlaylist()
                navController.popBackStack()
            }
        }
        AddPlaylistScreen(
            onBack = onBack,
            // The screen hands back server, user, password, name; onSave takes the name first.
            onPlaylistAdded = { url, username, password, name -> onSave(name, url, username, password) }
        )
    }
}

/*
 * Suspending action that checks the device for a playlist. It either hands the playlist to the
 * view model and moves to the loading screen, or shows a toast. The view model fetch must finish
 * before the navigation decision.
 */
package com.example.youdex.navigation

import android.content.Context
import android.widget.Toast
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Busca o status do dispositivo; se houver lista, aplica e vai para LoadingList; senão mostra um Toast.
 */
class LoadDevicePlaylistAction(private val viewModel: PlaylistViewModel, private val navController: NavHostController, private val context: Context) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
                    val status = viewModel.fetchDeviceStatus()
                    // A null status, a null playlist or a whitespace-only URL such as " " all take
                    // the toast branch.
                    if (status?.playlist != null && status.playlist.url.isNotBlank()) {
                        viewModel.applyDevicePlaylist(status)
                        // Applying comes before navigating, so the loading screen starts with the
                        // device playlist already in the view model. The inclusive popUpTo also
                        // removes the Mac entry, so Back cannot return to it.
                        navController.navigate(Screen.LoadingList.route) { popUpTo(Screen.Mac.route) { inclusive = true } }
                    } else {
                        // Switches to the Main dispatcher and suspends until the toast has been
                        // posted, whatever dispatcher invoke was called on.
                        withContext(Dispatchers.Main, NoPlaylistToast(context))
                    }
    }
}

/*
 * Runs one radio loading step per call: it requests the active playlist first, then that
 * playlist's channels, and once channels exist it only logs their count.
 */
package com.example.youdex.navigation

import android.util.Log
import androidx.compose.runtime.State
import com.example.youdex.data.model.Channel
import com.example.youdex.ui.viewmodel.PlaylistViewModel

/**
 * Carrega a playlist ativa ou seus canais de radio quando ainda nao foram carregados.
 */
internal suspend fun loadRadioChannels(
    viewModel: PlaylistViewModel,
    allChannels: State<List<Channel>>
) {
    val activePlaylist = viewModel.activePlaylist.value
    if (activePlaylist == null) {
        viewModel.loadActivePlaylist()
        // Channels cannot be loaded without a playlist, so this call stops here and leaves the
        // channel step to a later call.
        return
    }

    if (readAllChannels(allChannels).isEmpty()) {
        Log.d("NavGraph", "📥 Carregando playlist ativa para Radio...")
        viewModel.loadChannelsFromPlaylist(activePlaylist)
        return
    }

    Log.d("NavGraph", "✅ Já temos ${readAllChannels(allChannels).size} canais carregados")
}

internal fun readAllChannels(state: State<List<Channel>>) = state.value

/*
 * Decides what LiveTV must load before it shows channels, checking in order for no active
 * playlist, no channels, then an Xtream playlist with an empty EPG map. Each case triggers at most
 * one load call; otherwise the function only logs counts.
 */
package com.example.youdex.navigation

import android.util.Log

import androidx.compose.runtime.State

import com.example.youdex.api.XtreamEpgEntry
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.ui.viewmodel.PlaylistViewModel

/**
 * Carrega a playlist ativa ou os seus canais para LiveTV quando faltam,
 * e recarrega playlists Xtream cujo EPG esteja vazio.
 */
internal fun loadLiveTvChannels(
    viewModel: PlaylistViewModel,
    channels: State<List<Channel>>,
    epgByChannel: State<Map<String, List<XtreamEpgEntry>>>,
) {
    val activePlaylist = viewModel.activePlaylist.value
    when {
        // This check comes first because the later branches pass a non-null playlist to
        // loadChannelsFromPlaylist.
        activePlaylist == null -> {
            Log.d("NavGraph", "📥 Nenhuma playlist ativa, carregando...")
            viewModel.loadActivePlaylist()
        }
        channels.value.isEmpty() -> {
            Log.d("NavGraph", "📥 Carregando playlist ativa para LiveTV (sem canais)...")
            viewModel.loadChannelsFromPlaylist(activePlaylist)
        }
        else -> {
            Log.d("NavGraph", "✅ Já temos ${channels.value.size} canais carregados")
            // Only Xtream playlists are reloaded here. For other types, an empty EPG just logs a
            // count of 0.
            if (epgByChannel.value.isEmpty() &&
                activePlaylist.type == PlaylistType.XTREAM
            ) {
                Log.w("NavGraph", "⚠️ EPG está vazio mas temos canais! Recarregando playlist para buscar EPG...")
                viewModel.loadChannelsFromPlaylist(activePlaylist)
            } else {
                Log.d("NavGraph", "  EPG: ${epgByChannel.value.size} canais com programação")
            }
        }
    }
}

/*
 * Fetches XMLTV guide data for a playlist's cached channels outside the main loading path and
 * publishes it as a per-channel map on the view model's EPG state.
 */
package com.example.youdex.ui.viewmodel

import android.util.Log

import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.Playlist

internal suspend fun PlaylistViewModel.loadEpgInBackground(
    playlist: Playlist,
    cachedChannels: List<Channel>
) {
    try {
        Log.d("PlaylistViewModel", "📡 Buscando EPG em background (cache sem EPG)...")

        val epg = xtreamRepository.getEpgXmltv(
            playlist.url,
            playlist.username.orEmpty(),
            playlist.password.orEmpty(),
            cachedChannels
        )
        _epgByChannel.value = epg.toMap()

        Log.d(
            "PlaylistViewModel",
            "✅ EPG carregado em background: ${_epgByChannel.value.size} canais"
        )
    } catch (e: Exception) {
        Log.e("PlaylistViewModel", "❌ Erro ao buscar EPG em background", e)
    } finally {
        // Runs after success and failure alike, so a fetch error cannot leave the loading flag
        // set.
        isEpgLoading = false
    }
}

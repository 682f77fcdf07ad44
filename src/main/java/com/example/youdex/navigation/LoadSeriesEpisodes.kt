/*
 * Fills the episodes state for one series, either from episodes already parsed into the in-memory
 * series list or, for Xtream playlists with credentials, through XtreamRepository.getSeriesInfo
 * with retries. The loading flag is raised only around that remote fetch and is cleared on both
 * paths that write episodes.
 */
package com.example.youdex.navigation

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.youdex.data.model.Episode
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.model.Series
import com.example.youdex.data.repository.XtreamRepository
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import com.example.youdex.util.PlaylistDetector

import kotlinx.coroutines.delay

internal suspend fun loadSeriesEpisodes(
    seriesId: String,
    viewModel: PlaylistViewModel,
    context: Context,
    activePlaylist: State<Playlist?>,
    allSeries: State<List<Series>>,
    episodes: MutableState<List<Episode>>,
    isLoadingEpisodes: MutableState<Boolean>
) {
    // An empty id exits before any state changes.
    if (seriesId.isEmpty()) return

    val playlist = activePlaylist.value
    if (playlist == null) {
        // Without a playlist it only asks the view model to load one, leaving episodes and the
        // loading flag untouched.
        viewModel.loadActivePlaylist()
        return
    }

    val seriesInMemory = allSeries.value.find { it.id == seriesId }
    val preParsedEpisodes = seriesInMemory?.episodes ?: emptyList()

    val playlistToUse = PlaylistDetector.detectAndConvert(playlist)
    // The query string is dropped first, so a URL like list.m3u?output=ts counts as M3U and forces
    // the local path even with credentials.
    val fileNameLooksM3u = playlist.url.substringBefore('?').endsWith(".m3u", ignoreCase = true)
    val hasXtreamCredentials = playlistToUse.type == PlaylistType.XTREAM &&
        !playlistToUse.username.isNullOrBlank() &&
        !playlistToUse.password.isNullOrBlank() &&
        !fileNameLooksM3u

    if (!hasXtreamCredentials) {
        episodes.value = preParsedEpisodes
        isLoadingEpisodes.value = false
        return
    }

    isLoadingEpisodes.value = true

    var resultEpisodes = emptyList<Episode>()
    val repository = XtreamRepository(context)

    // Up to four attempts, waiting longer before each retry
    for (attempt in 1..4) {
        try {
            // Attempt 2 waits 800 ms, attempt 3 1200 ms, attempt 4 1600 ms.
            if (attempt > 1) delay(400L * attempt)

            resultEpisodes = repository.getSeriesInfo(
                playlistToUse.url,
                playlistToUse.username ?: "",
                playlistToUse.password ?: "",
                seriesId
            )

            if (resultEpisodes.isEmpty()) {
                Log.w("NavGraph", "Episódios vazios (tentativa $attempt/4), nova tentativa...")
                // On the fourth attempt an empty result falls through to break.
                if (attempt < 4) continue
            }

            break
        } catch (e: Exception) {
            Log.e("NavGraph", "Erro ao carregar episódios (tentativa $attempt)", e)

            if (attempt == 4) {
                resultEpisodes = emptyList()
            }
        }
    }

    // An empty remote result falls back to pre-parsed episodes when any exist.
    val finalList = if (resultEpisodes.isEmpty() && preParsedEpisodes.isNotEmpty()) {
        preParsedEpisodes
    } else {
        resultEpisodes
    }

    episodes.value = finalList
    isLoadingEpisodes.value = false
}

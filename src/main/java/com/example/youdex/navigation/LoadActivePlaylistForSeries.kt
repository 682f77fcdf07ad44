/*
 * Makes sure series data is on its way: with no active playlist it only asks the view model to
 * load one, and otherwise it loads channels from that playlist when the series list is still
 * empty.
 */
package com.example.youdex.navigation

import android.util.Log
import androidx.compose.runtime.State
import com.example.youdex.data.model.Series
import com.example.youdex.ui.viewmodel.PlaylistViewModel

internal suspend fun loadActivePlaylistForSeries(
    viewModel: PlaylistViewModel,
    series: State<List<Series>>
) {
    val activePlaylist = viewModel.activePlaylist.value
    // A null playlist triggers only the playlist load, so series are fetched on a later call.
    if (activePlaylist == null) {
        viewModel.loadActivePlaylist()
    } else if (series.value.isEmpty()) {
        Log.d("NavGraph", "📥 Carregando playlist ativa para Series...")
        viewModel.loadChannelsFromPlaylist(activePlaylist)
    } else {
        Log.d("NavGraph", "✅ Já temos ${series.value.size} séries carregadas")
    }
}

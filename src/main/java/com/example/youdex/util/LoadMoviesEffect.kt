package com.example.youdex.util

import android.util.Log
import com.example.youdex.data.model.Movie
import com.example.youdex.ui.viewmodel.PlaylistViewModel

/**
 * Ao abrir Filmes: carrega a playlist ativa se não houver nenhuma, ou o seu conteúdo se ainda não
 * há filmes.
 */
fun loadMoviesEffect(viewModel: PlaylistViewModel, movies: List<Movie>) {
    val activePlaylist = viewModel.activePlaylist.value
    when {
        activePlaylist == null -> viewModel.loadActivePlaylist()
        movies.isEmpty() -> {
            Log.d("NavGraph", "📥 Carregando playlist ativa para Movies...")
            viewModel.loadChannelsFromPlaylist(activePlaylist)
        }
        else -> Log.d("NavGraph", "✅ Já temos ${movies.size} filmes carregados")
    }
}

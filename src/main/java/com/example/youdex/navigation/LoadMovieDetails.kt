package com.example.youdex.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.youdex.data.model.Movie
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.repository.XtreamRepository
import com.example.youdex.ui.viewmodel.PlaylistViewModel

internal suspend fun loadMovieDetails(
    baseMovie: Movie?,
    context: Context,
    movieId: String,
    detailedMovie: MutableState<Movie?>,
    activePlaylist: Playlist?,
    viewModel: PlaylistViewModel
) {
    // Cleared first so an earlier movie's details never show during the fetch or after any early
    // return below.
    detailedMovie.value = null
    
    val baseMovieCopy = baseMovie ?: return
    
    // Trigger loading the active playlist if not available yet
    val playlist = activePlaylist
    // This only starts loading the playlist. The details stay null until this function runs again
    // with a playlist available.
    if (playlist == null) {
        viewModel.loadActivePlaylist()
        return
    }
    
    val user = playlist.username ?: return
    val pass = playlist.password ?: return
    val base = playlist.url

    val repo = XtreamRepository(context)
    val vodInfo = repo.getVodInfo(base, user, pass, movieId)
    
    val i = vodInfo?.info
    
    // Extract genres from VOD info - genre field is a string that needs to be split
    val genreString = i?.genre
    // "Action, , Drama " gives [Action, Drama]. A string holding only blanks or commas gives null,
    // so the base genres are kept.
    val genresList = genreString?.split(",")?.mapNotNull { 
        it.trim().takeIf { g -> g.isNotBlank() } 
    }?.takeIf { it.isNotEmpty() }
    
    // Extract other fields from VOD info
    val backdropPath = i?.backdrop_path?.firstOrNull()?.takeIf { it.isNotBlank() }
    val coverUrl = i?.cover?.takeIf { it.isNotBlank() }
    val description = i?.plot?.takeIf { it.isNotBlank() }
    // A rating of "7.5" gives 7.5. An unparsable rating with rating_5based 4 gives 8.
    val rating = i?.rating?.toDoubleOrNull() ?: i?.rating_5based?.times(2) // Convert 5-based rating to 10-based
    
    detailedMovie.value = baseMovieCopy.copy(
        // Update with data from VOD info if available
        posterUrl = coverUrl ?: baseMovieCopy.posterUrl,
        rating = rating ?: baseMovieCopy.rating,
        genres = genresList ?: baseMovieCopy.genres,
        description = description ?: baseMovieCopy.description,
        backdropUrl = backdropPath ?: baseMovieCopy.backdropUrl
    )
}

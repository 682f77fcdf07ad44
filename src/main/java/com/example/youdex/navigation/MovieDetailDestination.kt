/*
 * Composable destination for a movie's details. It reads movieId from the back-stack arguments,
 * looks the movie up in the view model's list and runs loadMovieDetails in a LaunchedEffect, with
 * detailedMovie as local state. The shown movie prefers the detailed copy over the list entry. Its
 * favourite flag always comes from the shared favoriteIds state, which toggling refreshes from the
 * repository. Play navigates to the Player route.
 */
package com.example.youdex.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.data.model.Movie
import com.example.youdex.data.repository.MovieFavoritesRepository
import com.example.youdex.ui.screens.MovieDetailScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Destino de detalhes de filme.
 */
internal class MovieDetailDestination(
    private val viewModel: PlaylistViewModel,
    private val context: Context,
    private val navController: NavHostController,
    private val favoritesRepository: MovieFavoritesRepository,
    private val favoriteIds: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val movieId = backStackEntry.arguments?.getString("movieId") ?: ""
        val movies by viewModel.movies.collectAsState()
        val activePlaylist by viewModel.activePlaylist.collectAsState()
        // Handed to loadMovieDetails as the place for fuller details; while it stays null the list
        // entry is shown.
        val detailedMovie = remember { mutableStateOf<Movie?>(null) }

        val listMovie = remember(movies, movieId) {
            movies.firstOrNull { it.id == movieId }
        }

        // The lambda is rebuilt when its inputs change, but a running effect keeps the one
        // captured at launch.
        val loadDetails = remember(listMovie, movieId, activePlaylist, viewModel, context) {
            suspend { loadMovieDetails(listMovie, context, movieId, detailedMovie, activePlaylist, viewModel) }
        }
        // Only movieId and the active playlist restart the effect
        LaunchedEffect(movieId, activePlaylist) { loadDetails() }

        val baseMovie = detailedMovie.value ?: listMovie
        // The loaded movie's own isFavorite is ignored; the shared id set decides it.
        val movie = baseMovie?.copy(isFavorite = favoriteIds.value.contains(movieId))
        // Nothing is drawn while neither the list nor the details hold this movie.
        if (movie == null) return
        val isFav = favoriteIds.value.contains(movie.id)

        // popBackStack returns a Boolean, so the trailing Unit makes this a () -> Unit callback.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onPlay = remember(movie, navController) {
            {
                // Both values are URL-encoded so they can sit inside the route. A null streamUrl
                // becomes an empty string, and a title such as "My Movie" becomes "My+Movie".
                val encoded = URLEncoder.encode(
                    movie.streamUrl ?: "",
                    StandardCharsets.UTF_8.toString()
                )
                val encodedName = URLEncoder.encode(
                    movie.title,
                    StandardCharsets.UTF_8.toString()
                )
                navController.navigate(
                    Screen.Player.createRoute(encoded, encodedName, false, movie.id, "MOVIE")
                )
                Unit
            }
        }
        val onToggleFavorite = remember(favoritesRepository, movie) {
            {
                favoritesRepository.toggleFavorite(movie.id)
                // Reloading the whole id set updates shared state, so this screen recomposes with
                // the new flag.
                favoriteIds.value = favoritesRepository.getFavoriteIds()
            }
        }

        MovieDetailScreen(
            movie = movie,
            isFavorite = isFav,
            onBackClick = onBack,
            onPlayClick = onPlay,
            onFavoriteClick = onToggleFavorite
        )
    }
}

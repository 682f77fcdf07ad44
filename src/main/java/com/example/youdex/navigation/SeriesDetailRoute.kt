/*
 * Shows the detail screen for the series named by the route's seriesId argument. The current
 * series list and active playlist are collected as state, and both are handed to
 * loadSeriesEpisodes together with local episode and loading states. That call reruns whenever the
 * id, playlist or series list changes. The screen shows the loaded episodes, or the series' own
 * episodes while the loaded list is empty. Choosing an episode URL-encodes its stream URL and
 * title and navigates to the player, and the favorite button toggles the repository and reloads
 * the shared favorite id set.
 */
package com.example.youdex.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.data.model.Episode
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.Series
import com.example.youdex.data.repository.SeriesFavoritesRepository
import com.example.youdex.data.repository.WatchHistoryRepository
import com.example.youdex.ui.screens.SeriesDetailScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import java.nio.charset.StandardCharsets

/**
 * Wrapper que busca episodios da playlist ativa para a serie antes de exibir a tela.
 */
@Composable
internal fun AnimatedContentScope.SeriesDetailRoute(
    backStackEntry: NavBackStackEntry,
    viewModel: PlaylistViewModel,
    context: Context,
    navController: NavHostController,
    seriesFavoritesRepository: SeriesFavoritesRepository,
    favoriteSeriesIds: MutableState<Set<String>>
) {
    // A missing argument falls back to an empty id instead of failing, so the screen still
    // renders, using the placeholder series if nothing matches.
    val seriesId = backStackEntry.arguments?.getString("seriesId") ?: ""
    val allSeriesState = viewModel.series.collectAsState()
    val allSeries = readAllSeries(allSeriesState)

    // Match by id
    val selectedSeries = allSeries.find { it.id == seriesId }
    val activePlaylistState = viewModel.activePlaylist.collectAsState()
    
    // Estado local para episódios e loading
    val episodesState = remember { mutableStateOf<List<Episode>>(emptyList()) }
    val isLoadingEpisodesState = remember { mutableStateOf(false) }
    
    // Buscar episódios quando a série ou playlist mudar
    val activePlaylist = readActivePlaylist(activePlaylistState)
    // Because the id, the playlist and the series list are the keys, a change in any of them
    // cancels the running load and starts a new one. The state objects are passed rather than
    // their values, so the loader works with live state.
    LaunchedEffect(seriesId, activePlaylist, allSeries) {
        loadSeriesEpisodes(
            seriesId = seriesId,
            viewModel = viewModel,
            context = context,
            activePlaylist = activePlaylistState,
            allSeries = allSeriesState,
            episodes = episodesState,
            isLoadingEpisodes = isLoadingEpisodesState
        )
    }
    
    // Placeholder used when no series in the list has this id, for example while the list is still
    // empty; it has no episodes of its own.
    val series = selectedSeries ?: Series(
        id = seriesId,
        title = "Série",
        category = "",
        episodes = emptyList()
    )

    // Usar episódios do state ou fallback para série.episodes
    val episodes = remember(readEpisodes(episodesState), series.episodes) {
        readEpisodes(episodesState).ifEmpty { series.episodes }
    }

    // Created once and kept across recompositions of this route.
    val watchHistoryRepository = remember { WatchHistoryRepository(context) }
    val isLoadingEpisodes = readIsLoading(isLoadingEpisodesState)

    // Each callback is wrapped in remember, keyed on what it captures, so the screen gets the same
    // lambda until the series, the navController or the repository changes.
    SeriesDetailScreen(
        series = series,
        episodes = episodes,
        isLoading = isLoadingEpisodes,
        onEpisodeSelected = remember(series, navController) {
            { episode ->
                val encodedUrl = java.net.URLEncoder.encode(
                    episode.streamUrl, StandardCharsets.UTF_8.toString()
                )
                // The title joins the series and episode titles, as "Show - Pilot". It is
                // URL-encoded like the stream URL so that spaces or slashes cannot break the route
                // string.
                val encodedTitle = java.net.URLEncoder.encode(
                    "${series.title} - ${episode.title}", StandardCharsets.UTF_8.toString()
                )
                // Passar season e episode para o player
                navController.navigate(
                    Screen.Player.createRoute(
                        videoUrl = encodedUrl,
                        title = encodedTitle,
                        isRadio = false,
                        contentId = episode.id,
                        contentType = "EPISODE",
                        episodeId = episode.id,
                        seriesId = series.id,
                        season = episode.season,
                        episode = episode.episode
                    )
                )
            }
        },
        onClose = remember(navController) {
            { navController.popBackStack() }
        },
        isFavorite = readFavoriteIds(favoriteSeriesIds).contains(series.id),
        onFavoriteClick = remember(seriesFavoritesRepository, series) {
            { toggleFavoriteSeries(seriesFavoritesRepository, series, favoriteSeriesIds) }
        },
        watchHistoryRepository = watchHistoryRepository
    )
}

/**
 * Thin accessors over State.value; the internal ones can also be used by other files in this
 * module.
 */
internal fun readAllSeries(state: State<List<Series>>) = state.value

internal fun readActivePlaylist(state: State<Playlist?>) = state.value

private fun readEpisodes(state: MutableState<List<Episode>>) = state.value

internal fun writeEpisodes(state: MutableState<List<Episode>>, episodes: List<Episode>) {
    state.value = episodes
}

private fun readIsLoading(state: MutableState<Boolean>) = state.value

internal fun writeIsLoading(state: MutableState<Boolean>, isLoading: Boolean) {
    state.value = isLoading
}

internal fun readFavoriteIds(state: MutableState<Set<String>>) = state.value

internal fun writeFavoriteIds(state: MutableState<Set<String>>, ids: Set<String>) {
    state.value = ids
}

private fun toggleFavoriteSeries(
    repository: SeriesFavoritesRepository,
    series: Series,
    state: MutableState<Set<String>>
) {
    // The full id set is read back after toggling instead of being edited locally, so the shared
    // state matches what the repository holds.
    repository.toggleFavorite(series.id)
    writeFavoriteIds(state, repository.getFavoriteIds())
}

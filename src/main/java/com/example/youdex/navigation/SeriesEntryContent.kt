/*
 * Builds the series browsing screen from the view model's series list and the watch history. It
 * marks favorites from the caller's shared set and puts two synthetic categories, "continue
 * watching" and "favorites", ahead of the view model's own categories. The list is then filtered
 * by the selected category and by the search text before it goes to SeriesScreen. Each derived
 * list lives in a remember block keyed on its inputs, so it is recomputed only when those inputs
 * change. UI callbacks write only to the local selection and search state or to the nav
 * controller.
 */
package com.example.youdex.navigation

import android.content.Context
import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.SeriesCategory
import com.example.youdex.data.repository.WatchHistoryRepository
import com.example.youdex.ui.screens.SeriesScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel

/**
 * Holds the dependencies so that invoke can serve as the content lambda of a navigation
 * destination; the scope and backStackEntry parameters are not read in the body.
 */
internal class SeriesEntryContent(
    private val viewModel: PlaylistViewModel,
    private val navController: NavHostController,
    private val favoriteSeriesIds: MutableState<Set<String>>,
    private val context: Context
) {
    @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val seriesState = viewModel.series.collectAsState()
        val series by seriesState
        
        Log.d("NavGraph", "📚 Series Screen - Séries carregadas: ${series.size}")

        // Carregar séries se ainda não foram carregadas
        LaunchedEffect(Unit) {
            // Keyed on Unit, so this runs once when the screen enters composition rather than on
            // every recomposition; it is handed the State object, not the current list value.
            loadActivePlaylistForSeries(viewModel, seriesState)
        }
        
        val seriesCategories = remember(series) {
            // Keyed on series, so the categories are rebuilt only when a new list is emitted, even
            // though the builder reads from the view model and not from this local value.
            viewModel.buildSeriesCategories()
        }
        
        // Sincronizar favoritos
        val seriesWithFavorites = remember(series, favoriteSeriesIds.value) {
            // Keying on favoriteSeriesIds.value makes a favorite toggled anywhere else re-run this
            // mapping; each series is copied with isFavorite set from membership in the set.
            series.map { s ->
                s.copy(isFavorite = s.id in favoriteSeriesIds.value)
            }
        }

        // Continuar assistindo (Série) a partir do WatchHistory
        val historyRepository = remember { WatchHistoryRepository(context) }
        val watchHistory by historyRepository.history.collectAsState()
        // Id lookup table for resolving history entries; if two series share an id, associateBy
        // keeps the last one.
        val seriesById = remember(seriesWithFavorites) { seriesWithFavorites.associateBy { it.id } }

        // Example: an EPISODE entry with seriesId "s1" watched yesterday and a SERIES entry with
        // contentId "s1" watched last week both resolve to series s1. Sorting newest first and
        // then distinctBy keeps one s1, placed where its most recent entry falls.
        val seriesHistory = remember(seriesWithFavorites, watchHistory) {
            watchHistory
                .filter { item ->
                    // Inclui SERIES e EPISODE, ignora completos ou já no fim
                    !item.isCompleted && item.position > 0 && !item.isNearEnd() &&
                    (item.contentType == ContentType.SERIES || item.contentType == ContentType.EPISODE)
                }
                .sortedByDescending { it.lastWatched }
                .mapNotNull { item ->
                    // 1. Tentar por seriesId
                    // 2. Fallback: contentId (para entradas SERIES)
                    val seriesId = item.seriesId
                        ?: if (item.contentType == ContentType.SERIES) item.contentId else null
                    // Returns null when the series is not in the currently loaded list, so
                    // mapNotNull drops history for series that are not loaded.
                    seriesId?.let { seriesById[it] }
                }
                .distinctBy { it.id }
        }

        // Favoritos (Séries)
        val favoriteSeriesList = remember(seriesWithFavorites) {
            seriesWithFavorites.filter { it.isFavorite }
        }
        
        // "Continuar assistindo" para séries: baseado no histórico
        val allCategories = remember(seriesCategories, seriesHistory, favoriteSeriesList) {
            // The synthetic ids must match the literal strings checked in the reset effect and in
            // the category filter below; their counts come from the derived lists.
            listOf(
                SeriesCategory(
                    "continue_watching",
                    "CONTINUE ASSISTINDO",
                    seriesHistory.size,
                    false,
                    0,
                    0
                ),
                SeriesCategory(
                    "favorites",
                    "FAVORITOS",
                    favoriteSeriesList.size,
                    false,
                    0,
                    0
                )
            ) + seriesCategories
        }
        
        // Plain remember, so the search text and selection are lost when this composable leaves
        // composition.
        var searchQuery by remember { mutableStateOf("") }
        // Inicializar com null - mostra todas as séries por padrão
        var selectedCategoryId by remember { mutableStateOf<String?>(null) }
        
        // Atualizar selectedCategoryId quando seriesCategories mudar
        // Não seleciona automaticamente - deixa null para mostrar todas
        LaunchedEffect(seriesCategories) {
            val currentId = selectedCategoryId
            // After a reload, a selected category that no longer exists is cleared back to "all".
            // The two synthetic ids are exempt because they are always present in allCategories.
            if (currentId != null &&
                currentId != "continue_watching" &&
                currentId != "favorites" &&
                seriesCategories.none { it.id == currentId }
            ) {
                selectedCategoryId = null
            }
        }
        
        // The category filter runs first, then the search filter. Example: with "favorites"
        // selected and the query " Lost ", only favorites whose title or description contains
        // "lost", ignoring case, remain.
        val filteredSeries = remember(seriesWithFavorites, searchQuery, selectedCategoryId, seriesHistory, favoriteSeriesList) {
            seriesWithFavorites
                .let { list ->
                    // Filtro por categoria primeiro
                    if (selectedCategoryId != null) {
                        when (selectedCategoryId) {
                            "continue_watching" -> seriesHistory
                            "favorites" -> favoriteSeriesList
                            else -> list.filter { it.category == selectedCategoryId }
                        }
                    } else {
                        list
                    }
                }
                .let { list ->
                    // Filtro de pesquisa por nome ou descrição
                    if (searchQuery.isNotBlank()) {
                        // isNotBlank was checked above, so the trimmed query is never empty; a
                        // null description never matches.
                        val queryLower = searchQuery.lowercase().trim()
                        list.filter { series ->
                            series.title.lowercase().contains(queryLower) ||
                            series.description?.lowercase()?.contains(queryLower) == true
                        }
                    } else {
                        list
                    }
                }
        }
        
        // Obter a categoria selecionada - se for null significa "Todas as categorias"
        val selectedCategory = allCategories.firstOrNull { it.id == selectedCategoryId }
        
        Log.d("NavGraph", "📚 Series: Categoria: '$selectedCategoryId' | Pesquisa: '$searchQuery' -> ${filteredSeries.size} séries filtradas")
        
        // Choosing the already selected category clears the selection. onSeriesClick does nothing
        // because this screen is already the series destination.
        SeriesScreen(
            categories = allCategories,
            series = filteredSeries,
            selectedCategory = selectedCategory,
            onCategorySelected = { category ->
                // Toggle: se já está selecionada, desmarca (mostra todas)
                selectedCategoryId = if (selectedCategoryId == category.id) {
                    null // Desmarca - mostra todas as séries
                } else {
                    category.id
                }
            },
            onSeriesSelected = { series ->
                // Navegar para detalhes da série
                navController.navigate(Screen.SeriesDetail.createRoute(series.id))
            },
            onHomeClick = {
                navController.navigate(Screen.Home.route)
            },
            onLiveTvClick = {
                navController.navigate(Screen.LiveTV.route)
            },
            onMoviesClick = {
                navController.navigate(Screen.Movies.route)
            },
            onSeriesClick = { },
            onBackClick = {
                navController.popBackStack()
            },
            searchQuery = searchQuery,
            onSearchQueryChange = { searchQuery = it }
        )
    }
}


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
import androidx.navigation.NavHostController
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.MovieCategory
import com.example.youdex.data.repository.MovieFavoritesRepository
import com.example.youdex.data.repository.WatchHistoryRepository
import com.example.youdex.ui.screens.MoviesScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel

/**
 * Conteúdo da tela Movies do NavGraph
 * Filtros aplicados sobre cópia local sem modificar o ViewModel
 */
@Composable
internal fun AnimatedContentScope.MoviesDestination(
    viewModel: PlaylistViewModel,
    navController: NavHostController,
    favoritesRepository: MovieFavoritesRepository,
    favoriteIds: MutableState<Set<String>>,
    context: Context
) {
    val moviesState = viewModel.movies.collectAsState()
    val allMovies by moviesState
    Log.d("NavGraph", "🎬 Movies Screen - Filmes carregados: ${allMovies.size}")
    
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once on entering composition with the list value at that
        // moment.
        ActivePlaylistLoader(viewModel, moviesState)(this)
    }
    
    // Categorias só quando a lista de filmes mudar
    val baseCategories = remember(allMovies) {
        viewModel.buildMovieCategories()
    }
    
    // Aplicar favoritos (depende dos filmes e da lista de favoritos)
    val moviesWithFavorites = remember(allMovies, favoriteIds.value) {
        // Copies with the favorite flag set, leaving the ViewModel list untouched. This reruns
        // when either the movies or the favorite ids change.
        allMovies.map { movie ->
            movie.copy(isFavorite = favoriteIds.value.contains(movie.id))
        }
    }
    
    // Repositório de histórico de visualização
    val watchHistoryRepository = remember { WatchHistoryRepository(context) }
    val watchHistory by watchHistoryRepository.history.collectAsState()
    
    // Mapa de filmes por ID para busca rápida (usa moviesWithFavorites para preservar favoritos)
    val moviesById = remember(moviesWithFavorites) {
        moviesWithFavorites.associateBy { it.id }
    }
    
    // Filmes para continuar assistindo (filtrados por histórico)
    val continueWatchingMovies = remember(moviesWithFavorites, watchHistory) {
        val movieHistory = watchHistory.filter { 
            it.contentType == ContentType.MOVIE 
        }
        // Only started, unfinished movies count: completed, near-end and position 0 entries are
        // dropped. History entries whose id is not in the current movie list are skipped by
        // mapNotNull.
        movieHistory
            .filter { !it.isCompleted && it.position > 0 && !it.isNearEnd() }
            .sortedByDescending { it.lastWatched }
            .mapNotNull { moviesById[it.contentId] }
    }
    
    // Filmes favoritos (dos filmes com favoritos aplicados)
    val favoriteMovies = remember(moviesWithFavorites) {
        moviesWithFavorites.filter { it.isFavorite }
    }
    
    // Categorias especiais (sempre aparecem, mesmo vazias)
    val specialCategories = listOf(
        MovieCategory(
            id = "continue_watching",
            name = "CONTINUE ASSISTINDO",
            count = continueWatchingMovies.size,
            false,
            0,
            0
        ),
        MovieCategory(
            id = "favorites",
            name = "FAVORITOS",
            count = favoriteMovies.size,
            false,
            0,
            0
        )
    )
    
    // Adicionar categorias especiais no início
    val allCategories = remember(baseCategories, specialCategories) {
        // Special categories go first so they always sit ahead of the ViewModel categories.
        specialCategories + baseCategories
    }
    
    // Estados de filtro (local, sem modificar ViewModel)
    var searchQuery by remember { mutableStateOf("") }
    // Inicializar com null (nenhuma categoria selecionada por padrão)
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }
    
    // Limpa a seleção quando a categoria deixa de existir
    LaunchedEffect(baseCategories) {
        // Copied to a local so the checks below read one value. The two special ids never appear
        // in baseCategories, so they are excluded here or that selection would be cleared whenever
        // the base list changes.
        val currentId = selectedCategoryId
        if (currentId != null &&
            currentId != "continue_watching" &&
            currentId != "favorites" &&
            baseCategories.none { it.id == currentId }
        ) {
            selectedCategoryId = null
        }
    }
    
    // Aplicar filtros (apenas local, sem modificar ViewModel)
    val filteredMovies = remember(moviesWithFavorites, selectedCategoryId, searchQuery, continueWatchingMovies, favoriteMovies) {
        var filtered = moviesWithFavorites
        
        // Filtro por categoria
        if (selectedCategoryId != null) {
            // The special ids swap in their own lists instead of filtering by category, so
            // "continue_watching" keeps the history order (most recent first), not the catalog
            // order.
            filtered = when (selectedCategoryId) {
                "continue_watching" -> continueWatchingMovies
                "favorites" -> favoriteMovies
                else -> filtered.filter { it.category == selectedCategoryId }
            }
        }
        
        // Filtro por pesquisa (título e descrição)
        if (searchQuery.isNotBlank()) {
            // Only the query is trimmed, so " matrix " matches a title "The Matrix". The search
            // runs after the category filter, so it narrows special categories too.
            val query = searchQuery.lowercase().trim()
            filtered = filtered.filter { movie ->
                movie.title.lowercase().contains(query) ||
                movie.description?.lowercase()?.contains(query) == true
            }
        }
        
        filtered
    }
    
    // Encontrar categoria selecionada
    val selectedCategory = allCategories.find { it.id == selectedCategoryId }
    
    Log.d("NavGraph", "🎬 Movies: Categoria: '$selectedCategoryId' | Pesquisa: '$searchQuery' -> ${filteredMovies.size} filmes filtrados")
    
    MoviesScreen(
        categories = allCategories,  // Incluir categorias especiais
        movies = filteredMovies,
        selectedCategory = selectedCategory,  // Categoria selecionada (para mostrar fundo escuro)
        onCategoryClick = { category ->
            // Permitir toggle: se clicar na categoria já selecionada, desseleciona
            selectedCategoryId = if (selectedCategoryId == category.id) {
                null  // Desseleciona (toggle off)
            } else {
                category.id  // Seleciona
            }
        },
        onMovieClick = { movie ->
            navController.navigate(Screen.MovieDetail.createRoute(movie.id))
        },
        onFavoriteClick = { movie ->
            // Alterna o favorito no repositório e atualiza o estado local
            favoritesRepository.toggleFavorite(movie.id)
            favoriteIds.value = favoritesRepository.getFavoriteIds()
        },
        onHomeClick = { navController.navigate(Screen.Home.route) },
        onLiveTvClick = { navController.navigate(Screen.LiveTV.route) },
        onSeriesClick = { navController.navigate(Screen.Series.route) },
        onPlaylistClick = { },
        onBackClick = { navController.popBackStack() },
        searchQuery = searchQuery,
        onSearchChange = { searchQuery = it }
    )
}

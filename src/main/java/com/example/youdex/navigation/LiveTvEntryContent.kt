/*
 * Renders the Live TV destination by collecting the view model's channel and EPG state, choosing a
 * category and a preview channel, filtering channels by category and search text, and passing the
 * result to LiveTVScreen. When it first composes, and whenever the category or channel list
 * changes, it restores the selection saved through loadLiveTvSelection. It prefers the saved
 * category, then "all", then "recent". User actions write the selection back through
 * setLiveTvSelection, so reopening the route can restore it. Tapping a channel URL-encodes its
 * stream URL and name before building the player route.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.BuildConfig
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ChannelCategory
import com.example.youdex.ui.screens.LiveTVScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

// Content of the Live TV route in the navigation graph.
internal class LiveTvEntryContent(
    private val viewModel: PlaylistViewModel,
    private val navController: NavHostController
) {
    /**
     * As an invoke operator, an instance can be called directly wherever the route's composable
     * content is expected. Every recomposition re-runs this body, so the unconditional log calls
     * below fire on each recomposition, not once per visit.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
                    // The State holder is kept apart from the delegated value so that
                    // loadLiveTvChannels receives the holder itself, not a list fixed at this
                    // composition.
                    val channelsState = viewModel.channels.collectAsState()
                    val channels by channelsState

                    // Log para determinar se LiveTV está pegando corretamente os dados
                    android.util.Log.d("NavGraph", "📺 LiveTV Screen - Canais carregados: ${channels.size}")

                    val epgState = viewModel.epgByChannel.collectAsState()
                    val epgByChannel by epgState
                    // Loads the active playlist, or its channels, when they are missing.
                    LaunchedEffect(Unit) { loadLiveTvChannels(viewModel, channelsState, epgState) }

                    // This effect is keyed on Unit, so it runs once per entry into composition. It
                    // sees channels and epgByChannel as they were at that first composition, which
                    // may still be empty if loading has not finished.
                    LaunchedEffect(Unit) {
                        // In release builds the effect returns at once and logs nothing.
                        if (!BuildConfig.DEBUG) return@LaunchedEffect
                        try {
                            val sample = channels.take(3)
                            // The EPG key falls back to the channel id when epgChannelId is null
                            // or blank. For example, a channel with epgChannelId " " and id "42"
                            // is looked up under "42".
                            val withEpg = sample.count { channel ->
                                val epgId =
                                    channel.epgChannelId?.takeIf { it.isNotBlank() } ?: channel.id
                                !epgByChannel[epgId].isNullOrEmpty()
                            }
                            android.util.Log.d(
                                "NavGraph",
                                "EPG debug keys=${epgByChannel.keys.size} channels=${channels.size} sampleMatches=$withEpg"
                            )
                        } catch (e: Throwable) {
                            // Any failure while building the diagnostic is logged here and does
                            // not propagate out of the effect.
                            android.util.Log.e(
                                "NavGraph",
                                "EPG debug failed: ${e.message}",
                                e
                            )
                        }
                    }

                    // This value is not remembered, so it is rebuilt on every recomposition.
                    // Because it is a key of the restore effect, a result that does not equal the
                    // previous one restarts that effect.
                    val categoryItems = viewModel.buildChannelCategoriesWithIcons()

                    android.util.Log.d("NavGraph", "📺 LiveTV: ${categoryItems.size} categorias, ${channels.size} canais totais")

                    // Verificar se filmes e séries foram carregados mas não mostrados
                    val movies = viewModel.movies.value
                    val series = viewModel.series.value

                    // The warning fires only when the live channel list is empty while movies or
                    // series are present.
                    if (channels.isEmpty() && (movies.isNotEmpty() || series.isNotEmpty())) {
                        android.util.Log.w("NavGraph", "⚠️ ATENÇÃO: LiveTV está vazio mas há filmes/séries carregados!")
                        android.util.Log.w("NavGraph", "  Filmes: ${movies.size}, Séries: ${series.size}")
                    }

                    // Both selections live only as long as this composition. The persisted copy is
                    // held by the view model.
                    var selectedCategory by remember { mutableStateOf<ChannelCategory?>(null) }
                    var selectedChannelPreview by remember { mutableStateOf<Channel?>(null) }

                    // Keying on categoryItems and channels retries restoration once the channels
                    // arrive after an earlier composition that had an empty list.
                    LaunchedEffect(
                        categoryItems,
                        channels
                    ) {
                        val persisted = viewModel.loadLiveTvSelection()
                        val preview = selectedChannelPreview
                        if (preview != null) {
                            // A preview survives only if the current category id equals the
                            // persisted one and the channel still exists in the full list. For
                            // example, current "sports" against persisted "news" clears it.
                            val inCategory =
                                selectedCategory?.id == persisted.categoryId &&
                                    channels.any { it.id == preview.id }
                            if (!inCategory) {
                                android.util.Log.d(
                                    "NavGraph",
                                    "🧹 LiveTV preview inválido ao reabrir: categoria/canal não corresponde"
                                )
                                selectedChannelPreview = null
                            }
                        }

                        // A category that is already chosen, by the user or an earlier run, is
                        // never replaced; only the preview check above applies to it.
                        if (selectedCategory != null) return@LaunchedEffect

                        // The persisted id is resolved against the current categories, so an id
                        // that is no longer offered yields null and falls through to the defaults.
                        val persistedCategory =
                            persisted.categoryId?.let { categoryId ->
                                categoryItems.firstOrNull { it.id == categoryId }
                            }

                        if (persistedCategory != null) {
                            selectedCategory = persistedCategory
                            android.util.Log.d(
                                "NavGraph",
                                "📺 LiveTV: restaurou categoria persistida '${persistedCategory.name}'"
                            )
                        } else {
                            // The fallback order is "all", then "recent". If neither exists,
                            // selectedCategory stays null, filteredChannels stays empty, and the
                            // effect tries again on its next key change.
                            val allCategory = categoryItems.firstOrNull { it.id == "all" }
                            selectedCategory = if (allCategory != null) {
                                allCategory
                            } else {
                                categoryItems.firstOrNull { it.id == "recent" }
                            }
                        }

                        // A persisted channel is searched in the full channel list, not the
                        // filtered one, and is restored only when no preview is currently shown.
                        if (selectedChannelPreview == null) {
                            val persistedChannelId = persisted.channelId
                            if (!persistedChannelId.isNullOrBlank()) {
                                val match = channels.firstOrNull { it.id == persistedChannelId }
                                if (match != null) {
                                    // The pair is saved again so the stored category matches the
                                    // one just chosen. The two can differ when the persisted
                                    // category was missing and a default was picked.
                                    selectedCategory?.let { category ->
                                        viewModel.setLiveTvSelection(category.id, match.id)
                                        android.util.Log.d(
                                            "NavGraph",
                                            "🧹 LiveTV persistência alinhada para channel=${match.id} com categoria=${category.id}"
                                        )
                                    }
                                    selectedChannelPreview = match
                                    android.util.Log.d(
                                        "NavGraph",
                                        "📺 LiveTV: restaurou preview persistido '${match.name}'"
                                    )
                                }
                            }
                        }
                    }

                    var searchText by remember { mutableStateOf("") }

                    // Filtering re-runs only when channels, selectedCategory or searchText
                    // changes. Any other change in the data behind getChannelsByCategory is not
                    // reflected until one of these keys changes.
                    val filteredChannels = remember(channels, selectedCategory, searchText) {
                        // "all" uses the full collected list. Any id not named in this when
                        // expression is resolved by the view model's getChannelsByCategory.
                        val base = when (val categoryId = selectedCategory?.id) {
                            null -> emptyList()
                            "all" -> channels
                            "recent" -> emptyList()
                            "favorite" -> emptyList()
                            "lock" -> emptyList()
                            "add-group" -> emptyList()
                            else -> viewModel.getChannelsByCategory(categoryId)
                        }
                        if (searchText.isBlank()) {
                            base
                        } else {
                            // The match is a case-insensitive substring test. The query is trimmed
                            // but names are not, so " BBC " matches "bbc one".
                            val query = searchText.lowercase().trim()
                            base.filter { it.name.lowercase().contains(query) }
                        }
                    }

                    // Log do filtro atual
                    android.util.Log.d("NavGraph", "📺 LiveTV: Categoria '${selectedCategory?.name}', Pesquisa: '$searchText' -> ${filteredChannels.size} canais filtrados")

                    // Choosing a category clears the preview and saves the category with no
                    // channel. Tapping a channel saves the category and channel before navigating,
                    // so returning to this route can restore both.
                    LiveTVScreen(
                        viewModel = viewModel,
                        categories = categoryItems,
                        channels = filteredChannels,
                        selectedCategory = selectedCategory,
                        selectedChannel = selectedChannelPreview,
                        onCategorySelected = { category ->
                            selectedCategory = category
                            selectedChannelPreview = null
                            viewModel.setLiveTvSelection(category.id, null)
                        },
                        onChannelClick = { channel ->
                            val categoryId = selectedCategory?.id
                            viewModel.setLiveTvSelection(categoryId, channel.id)

                            selectedChannelPreview = channel

                            // Navegar para o player com o ID do canal
                            val encodedUrl = URLEncoder.encode(channel.streamUrl, StandardCharsets.UTF_8.toString())
                            val encodedTitle = URLEncoder.encode(channel.name, StandardCharsets.UTF_8.toString())
                            navController.navigate(Screen.Player.createRoute(encodedUrl, encodedTitle, false, channel.id, "LIVE_TV"))
                        },
                        onBack = {
                            navController.popBackStack()
                        },
                        onMenuClick = {
                            // Selecionar a categoria "all", ou a primeira disponível
                            val allCategory = categoryItems.find { it.id == "all" }
                            selectedCategory = allCategory ?: categoryItems.first()
                        },
                        onHomeClick = {
                            navController.navigate(Screen.Home.route)
                        },
                        onMoviesClick = {
                            navController.navigate(Screen.Movies.route)
                        },
                        onTvSeriesClick = {
                            navController.navigate(Screen.Series.route)
                        },
                        onChannelDoubleClick = { },
                        onScheduleClick = { },
                        onEpgClick = { },

                        onApplyTimeShift = { },
                        searchText = searchText,
                        onSearchTextChange = { searchText = it }
                    )
    }
}

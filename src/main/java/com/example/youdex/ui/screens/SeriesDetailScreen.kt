/*
 * Renders a full-screen detail view for one series: a scrollable info column on the left, a season
 * chip row and episode list on the right, and back and favorite buttons overlaid in the top
 * corners. Navigation is driven by a remote or keyboard. The outer Box takes focus on first
 * composition, and its preview key handler moves a focus section (back, seasons, favorite,
 * episodes) plus a season index and an episode index, all held in remembered state. The same state
 * drives the highlight of every button, chip and episode row, so key handling only changes indices
 * and Compose redraws. Several LaunchedEffects keep the selected season, the focus indices and the
 * list's visible window consistent as data arrives or changes.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.youdex.data.model.Episode
import com.example.youdex.data.model.Series
import com.example.youdex.data.repository.WatchHistoryRepository
import com.example.youdex.ui.theme.YouDexWhite
import com.example.youdex.ui.theme.ColorPrimary as colorPrimary
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Takes the episode list already loaded by the caller and derives the seasons from it. The screen
 * owns only navigation and selection state, and reports each user action through
 * onEpisodeSelected, onClose and onFavoriteClick.
 */
@Suppress("DEPRECATION")
@Composable
fun SeriesDetailScreen(
    series: Series,
    episodes: List<Episode>,
    isLoading: Boolean = false,
    onEpisodeSelected: (Episode) -> Unit,
    onClose: () -> Unit,
    isFavorite: Boolean = false,
    onFavoriteClick: () -> Unit = {},
    watchHistoryRepository: WatchHistoryRepository? = null
) {
    val context = LocalContext.current
    
    // Groups episodes by season number, keeping each group's incoming order, and recomputes only
    // when the episodes list changes by equals. Example: input seasons 2,1,2 give keys 2 and 1,
    // with two episodes under 2.
    val episodesBySeason = remember(episodes) {
        episodes.groupBy { it.season }
    }
    // Sorts the season numbers ascending, so keys {2,1} become [1,2]. Chip positions and
    // focusedSeasonIndex refer to this order.
    val availableSeasons = remember(episodesBySeason) {
        episodesBySeason.keys.sorted()
    }
    
    // Temporada selecionada; a primeira disponível é escolhida automaticamente quando os dados chegam.
    var selectedSeason by remember { mutableStateOf<Int?>(null) }

    // Runs after composition whenever the season list changes, so on the first frame
    // selectedSeason is still null and the episode list is empty. Example: with seasons [3,4] and
    // a previous selection of 2, the selection moves to 3; a selection that is still present is
    // kept.
    LaunchedEffect(availableSeasons) {
        when {
            availableSeasons.isEmpty() -> selectedSeason = null
            selectedSeason == null || !availableSeasons.contains(selectedSeason) ->
                selectedSeason = availableSeasons.first()
        }
    }
    
    // The key handler is not a suspend context, yet it must start animated scrolls, so it launches
    // them in this scope; those jobs end when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // Navegação com seção de foco - 0: Back, 1: Seasons, 2: Favorite, 3: Episodes
    val focusSectionBack = 0
    val focusSectionSeasons = 1
    val focusSectionFavorite = 2
    val focusSectionEpisodes = 3
    // Each section keeps its own index, so returning to a section restores its last position.
    // Leaving Seasons for Back or Favorite does not reset focusedSeasonIndex.
    var focusSection by remember { mutableStateOf(focusSectionBack) }
    // This is a position in the sorted season list, not a season number. Moving it only highlights
    // a chip; selectedSeason changes only on Enter or a click.
    var focusedSeasonIndex by remember { mutableStateOf(0) }
    var focusedEpisodeIndex by remember { mutableStateOf(0) }
    // The key handler, the clamping effect, the window-tracking effect and the LazyColumn all
    // share this state, so a scroll from any of them moves the same list.
    val episodeListState = rememberLazyListState()
    
    // FocusRequester para capturar teclas no nível do container
    val focusRequester = remember { FocusRequester() }
    
    // Janela visível da lista de episódios: quantidade de itens e primeiro índice
    var visibleCount by remember { mutableStateOf(0) }
    // Only the snapshotFlow collector below writes these values, and ensureEpisodeVisible reads
    // them. Both start at 0, so before the first layout report any index counts as outside the
    // window and triggers a scroll.
    var windowStart by remember { mutableStateOf(0) }
    
    // Runs once when the screen enters composition, after the modifiers below are attached, so the
    // container gains focus and starts receiving the keys handled in onPreviewKeyEvent.
    LaunchedEffect(Unit) {
        // Tenta pedir focus imediatamente
        focusRequester.requestFocus()
    }
    
    // onPreviewKeyEvent sees each key before any focused child does. Only key-down events are
    // acted on, so one press makes one move. Key-up events and keys not listed below return false
    // and keep propagating.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester) // Recebe focus
            .focusable()
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Temporadas e episódios recalculados a partir da lista recebida
                val seasons = episodes.map { it.season }.distinct().sorted()
                // Rebuilt on every key press with the same ordering as availableSeasons and
                // currentSeasonEpisodes (distinct sorted seasons, the selected season's episodes
                // sorted by number). The indices therefore point at the same items the UI shows.
                val seasonEpisodes = episodes
                    .filter { it.season == selectedSeason }
                    .sortedBy { it.episode }
                // Rola a lista apenas quando o episódio focado sai da janela visível
                val ensureEpisodeVisible: (Int) -> Unit = { index ->
                    if (index < windowStart || index >= windowStart + visibleCount) {
                        // animateScrollToItem brings the item toward the top of the list. Example:
                        // with windowStart 0 and visibleCount 5, moving to index 5 scrolls so it
                        // is first; moving back to index 4 then falls below windowStart 5 and
                        // scrolls again.
                        coroutineScope.launch { episodeListState.animateScrollToItem(index) }
                    }
                }
                when (keyEvent.key) {
                    // Back and Escape close the screen from any section and consume the key.
                    Key.Back, Key.Escape -> {
                        onClose()
                        true
                    }
                    // From the first episode, Up goes to the season row, or to Back when there are
                    // no seasons. Up from Back or Favorite matches no branch and does nothing.
                    Key.DirectionUp -> {
                        when (focusSection) {
                            focusSectionEpisodes -> if (focusedEpisodeIndex > 0) {
                                focusedEpisodeIndex -= 1
                                ensureEpisodeVisible(focusedEpisodeIndex)
                            } else if (seasons.isNotEmpty()) {
                                focusSection = focusSectionSeasons
                            } else {
                                focusSection = focusSectionBack
                            }
                            // From Seasons, Up always goes to Back, never to Favorite.
                            focusSectionSeasons -> focusSection = focusSectionBack
                        }
                        true
                    }
                    Key.DirectionDown -> {
                        when (focusSection) {
                            // Down from either top button skips the season row when it is empty.
                            // With neither seasons nor episodes, focus stays where it is.
                            focusSectionBack, focusSectionFavorite -> if (seasons.isNotEmpty()) {
                                focusSection = focusSectionSeasons
                            } else if (seasonEpisodes.isNotEmpty()) {
                                focusSection = focusSectionEpisodes
                            }
                            focusSectionSeasons -> if (seasonEpisodes.isNotEmpty()) {
                                focusSection = focusSectionEpisodes
                                // Re-entering the list restores the last focused episode and
                                // scrolls to it if it is outside the visible window.
                                ensureEpisodeVisible(focusedEpisodeIndex)
                            }
                            // Stops at the last episode. lastIndex is -1 for an empty season, so
                            // the index cannot advance there.
                            focusSectionEpisodes -> if (focusedEpisodeIndex < seasonEpisodes.lastIndex) {
                                focusedEpisodeIndex += 1
                                ensureEpisodeVisible(focusedEpisodeIndex)
                            }
                        }
                        true
                    }
                    // Left and Right only move between Back and Favorite or along the season
                    // chips. In the episode list they are consumed without effect.
                    Key.DirectionLeft -> {
                        when (focusSection) {
                            focusSectionFavorite -> focusSection = focusSectionBack
                            focusSectionSeasons -> if (focusedSeasonIndex > 0) {
                                focusedSeasonIndex -= 1
                            }
                        }
                        true
                    }
                    Key.DirectionRight -> {
                        when (focusSection) {
                            focusSectionBack -> focusSection = focusSectionFavorite
                            // The season count bounds the index. This highlights the next chip but
                            // leaves selectedSeason and the episode list unchanged until Enter.
                            focusSectionSeasons -> if (focusedSeasonIndex < seasons.lastIndex) {
                                focusedSeasonIndex += 1
                            }
                        }
                        true
                    }
                    // Enter acts on the focused section. getOrNull turns an out-of-range index
                    // into a no-op, e.g. episode index 3 while the newly chosen season has 2
                    // episodes and the clamp effect has not run yet.
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        when (focusSection) {
                            focusSectionBack -> onClose()
                            focusSectionFavorite -> onFavoriteClick()
                            // Changing the season here changes currentSeasonEpisodes, which
                            // restarts the clamping effect and may move focusedEpisodeIndex.
                            focusSectionSeasons -> seasons.getOrNull(focusedSeasonIndex)?.let { selectedSeason = it }
                            focusSectionEpisodes -> seasonEpisodes.getOrNull(focusedEpisodeIndex)?.let { onEpisodeSelected(it) }
                        }
                        // Direction and confirm keys are reported as handled even when nothing
                        // changes, so they stop here instead of propagating further.
                        true
                    }
                    else -> false
                }
            }
    ) {
        // Layout horizontal principal: Info (300dp) | Episódios
        Row(
            modifier = Modifier.fillMaxSize()
        ) {
            // LEFT COLUMN: Series Info (300dp width)
            Box(
                modifier = Modifier
                    .width(300.dp)
                    .fillMaxHeight()
            ) {
                // Its own scroll state lets a long synopsis scroll inside the 300dp column,
                // independently of the episode list.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Cover Image (poster grande)
                    AsyncImage(
                        model = series.posterUrl,
                        contentDescription = series.title,
                        modifier = Modifier
                            .width(220.dp)
                            .aspectRatio(2f / 3f)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                    
                    // Title
                    Text(
                        text = series.title,
                        color = YouDexWhite,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                    
                    // Metadata (Year, Rating)
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (series.year != null) {
                            Text(
                                text = "Ano: ${series.year}",
                                color = YouDexWhite.copy(alpha = 0.8f),
                                fontSize = 14.sp
                            )
                        }
                        // The rating row is hidden when the rating is null, zero or negative.
                        if (series.rating != null && series.rating > 0) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Star,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = Color(0xFFFFD700)
                                )
                                // String.format uses the device's default locale, so 7.46 shows as
                                // 7.5, or with a comma separator in locales that use one.
                                Text(
                                    text = String.format("%.1f", series.rating),
                                    color = YouDexWhite.copy(alpha = 0.8f),
                                    fontSize = 14.sp
                                )
                            }
                        }
                        
                        // Synopsis
                        if (!series.description.isNullOrEmpty()) {
                            Text(
                                text = "Sinopse",
                                color = YouDexWhite.copy(alpha = 0.9f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            // The isNullOrEmpty check above smart-casts description to non-null.
                            Text(
                                text = series.description,
                                color = YouDexWhite.copy(alpha = 0.7f),
                                fontSize = 13.sp,
                                lineHeight = 18.sp
                            )
                        }
                    }
                }
            }

            // RIGHT COLUMN: Seasons (horizontal) + Episodes (vertical list)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top
            ) {

                // Resets the chip index when the season list shrinks below it, e.g. index 4 with
                // only [1,2] left becomes 0. With an empty list the index also ends at 0.
                LaunchedEffect(availableSeasons) {
                    if (focusedSeasonIndex > availableSeasons.lastIndex) {
                        focusedSeasonIndex = 0
                    }
                }
                
                // SEASONS: Linha horizontal de temporadas
                if (availableSeasons.isNotEmpty() && !isLoading) {
                    // Scrolls horizontally so many seasons fit. Chips follow availableSeasons
                    // order, which matches focusedSeasonIndex.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp)
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        availableSeasons.forEachIndexed { index, season ->
                            val isSelected = selectedSeason == season
                            val isFocused = focusSection == focusSectionSeasons
                                && focusedSeasonIndex == index
                            
                            // A click selects the chip's season but leaves focusSection and
                            // focusedSeasonIndex unchanged, so the key highlight can sit on a
                            // different chip than the selected one.
                            SeasonChip(
                                season = season,
                                isSelected = isSelected,
                                isFocusedIndex = isFocused,
                                onClick = {
                                    selectedSeason = season
                                    // Não alterar focusSection - manter em Seasons
                                }
                            )
                        }
                    }
                }

                // EPISODES: Lista vertical para a temporada selecionada
                when {
                    // Loading takes precedence over the empty message, so only the spinner shows
                    // while loading.
                    isLoading -> {
                        Box(
                            modifier = Modifier
                                .fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                color = colorPrimary
                            )
                        }
                    }
                    // Checks the whole episode list, not the selected season. A selected season
                    // with no episodes falls to the else branch and shows an empty list.
                    episodes.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "Nenhum episódio disponível",
                                color = YouDexWhite.copy(alpha = 0.6f),
                                fontSize = 16.sp
                            )
                        }
                    }
                    else -> {
                        // Obtém os episódios da temporada selecionada
                        // Vazio se nenhuma temporada estiver selecionada
                        val currentSeason = selectedSeason
                        // Empty when no season is selected yet, which is the case on the first
                        // frame before the selection effect runs.
                        val currentSeasonEpisodes = currentSeason?.let { 
                            episodesBySeason[it]?.sortedBy { ep -> ep.episode } ?: emptyList()
                        } ?: emptyList()
                        
                        // Mantém o foco dentro dos limites quando os episódios mudam
                        LaunchedEffect(currentSeasonEpisodes) {
                            // Example: focus on episode index 8 of a 10-episode season, then a
                            // 5-episode season is chosen, and the index becomes 4. For an empty
                            // season the upper bound is raised to 0 so coerceIn gets a valid
                            // range. The jump scroll then shows the focused row without animation.
                            focusedEpisodeIndex = focusedEpisodeIndex.coerceIn(0, (currentSeasonEpisodes.lastIndex).coerceAtLeast(0))
                            episodeListState.scrollToItem(focusedEpisodeIndex)
                        }
                        
                        // Rastreia a janela visível da lista quando o layout muda
                        LaunchedEffect(episodeListState) {
                            // Emits when the number of visible items or the first visible index
                            // changes, so windowStart follows every scroll.
                            snapshotFlow {
                                // visibleItemsInfo includes partly visible rows, so the window
                                // that ensureEpisodeVisible checks counts a row cut off at the
                                // bottom edge as visible.
                                episodeListState.layoutInfo.visibleItemsInfo.size to episodeListState.firstVisibleItemIndex
                            }.collectLatest { (count, first) ->
                                visibleCount = count
                                windowStart = first
                            }
                        }
                        
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize(),
                            state = episodeListState,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The index comes from indexOf on the same sorted list the key handler
                            // rebuilds, so a row's position matches focusedEpisodeIndex. indexOf
                            // returns the first equal element and searches linearly for each row.
                            items(currentSeasonEpisodes) { episode ->
                                val index = currentSeasonEpisodes.indexOf(episode)
                                val isFocused = focusedEpisodeIndex == index && focusSection == focusSectionEpisodes
                                
                                // A click records the episode index before reporting the
                                // selection, but does not move focusSection to Episodes.
                                EpisodeItem(
                                    episode = episode,
                                    seriesId = series.id,
                                    isFocusedIndex = isFocused,
                                    watchHistoryRepository = watchHistoryRepository,
                                    onClick = { 
                                        focusedEpisodeIndex = index
                                        onEpisodeSelected(episode)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
        
        // Botão voltar (seção 0) - canto superior esquerdo
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp)
                .size(48.dp)
                .background(
                    if (focusSection == focusSectionBack) Color.White.copy(alpha = 0.18f) else Color.Black.copy(alpha = 0.6f),
                    RoundedCornerShape(24.dp)
                )
                .border(
                    width = 2.dp,
                    color = if (focusSection == focusSectionBack) Color.White.copy(alpha = 0.8f) else Color.Transparent,
                    shape = RoundedCornerShape(24.dp)
                )
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            // Drawn after the Row inside the Box, so the button overlays the content. Its fill and
            // border switch on focusSection, and clicking calls onClose, just as Enter does on
            // this section.
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Voltar",
                modifier = Modifier.size(32.dp),
                tint = YouDexWhite
            )
        }

        // Botão Favorito (seção 2) - canto superior direito
        val favColor = if (isFavorite) Color(0xFFFFD54F) else YouDexWhite.copy(alpha = 0.7f)
        // Overlays the top-right corner. Clicking calls the same onFavoriteClick that Enter
        // triggers when focusSection is Favorite.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .size(48.dp)
                .background(
                    if (focusSection == focusSectionFavorite) Color.White.copy(alpha = 0.18f) else Color.Black.copy(alpha = 0.6f),
                    RoundedCornerShape(24.dp)
                )
                .border(
                    width = 2.dp,
                    color = if (focusSection == focusSectionFavorite) Color.White.copy(alpha = 0.8f) else Color.Transparent,
                    shape = RoundedCornerShape(24.dp)
                )
                .clickable(onClick = onFavoriteClick),
            contentAlignment = Alignment.Center
        ) {
            // favColor shows the favorite state, separate from the focus highlight on the
            // surrounding circle.
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = "Favorito",
                modifier = Modifier.size(26.dp),
                tint = favColor
            )
        }
    }
}

/**
 * Chip de temporada com efeito de foco
 */
@Composable
private fun SeasonChip(
    season: Int,
    isSelected: Boolean,
    isFocusedIndex: Boolean,
    onClick: () -> Unit
) {
    // Each property resolves the two flags in its own order: background and text favor isSelected,
    // while the border favors isFocusedIndex. A chip that is both selected and focused gets the
    // primary fill and black text plus the 2dp focus border.
    Box(
        modifier = Modifier
            .size(width = 90.dp, height = 45.dp)
            .background(
                when {
                    isSelected -> colorPrimary
                    isFocusedIndex -> Color(0xFF2A2A2A)
                    else -> Color.Black
                },
                RoundedCornerShape(18.dp)
            )
            .border(
                width = when {
                    isFocusedIndex -> 2.dp
                    // A selected chip that is not focused drops its border, and the primary fill
                    // alone marks it.
                    isSelected -> 0.dp
                    else -> 1.dp
                },
                color = when {
                    isFocusedIndex -> colorPrimary.copy(alpha = 0.8f)
                    isSelected -> Color.Transparent
                    else -> YouDexWhite.copy(alpha = 0.3f)
                },
                shape = RoundedCornerShape(18.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The label is T followed by the season number, so season 2 shows T2. One line with
        // ellipsis keeps it inside the 90dp chip.
        Text(
            text = "T$season",
            color = when {
                isSelected -> Color.Black
                isFocusedIndex -> YouDexWhite
                else -> YouDexWhite.copy(alpha = 0.7f)
            },
            fontSize = 13.sp,
            fontWeight = if (isSelected || isFocusedIndex) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

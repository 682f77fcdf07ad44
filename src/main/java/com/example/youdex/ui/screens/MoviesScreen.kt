/*
 * Builds the movies catalog on a browser generic over the item type: a top row with back button,
 * four menu entries and a search field, a category column, and a five-column poster grid.
 * MoviesScreen only turns its movie and category lists into index-based arguments for
 * CatalogBrowser, which holds the D-pad state. Keys in the menu row go to TopMenuKeyHandler, the
 * category column moves its own focused index, and keys on the grid go to MoviesGridKeyHandler
 * along with shared state for focused index, visible count, window start and scroll job. A Back or
 * Escape left unconsumed inside ends the screen through onBackClick.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.data.model.Movie
import com.example.youdex.data.model.MovieCategory
import com.example.youdex.ui.theme.Black
import com.example.youdex.ui.theme.ColorPrimary
import com.example.youdex.ui.theme.DarkGrey
import com.example.youdex.ui.theme.YouDexWhite
import com.example.youdex.ui.util.tvFocusable
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Filmes: menu do topo, categorias à esquerda (as especiais vêm já na lista) e grelha de pôsteres.
 * Categoria e pesquisa são estado do chamador; o ecrã só mostra e reporta.
 */
@Composable
fun MoviesScreen(
    categories: List<MovieCategory>,
    movies: List<Movie>,
    selectedCategory: MovieCategory?,
    onCategoryClick: (MovieCategory) -> Unit,
    onMovieClick: (Movie) -> Unit,
    onFavoriteClick: (Movie) -> Unit,
    onHomeClick: () -> Unit,
    onLiveTvClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onPlaylistClick: () -> Unit,
    onBackClick: () -> Unit,
    searchQuery: String,
    onSearchChange: (String) -> Unit
) {
    // Each category becomes a name and count pair, and indexOf gives -1 when selectedCategory is
    // null or not in the list, which leaves no row marked selected; menuIndex 2 marks the third
    // entry, Filmes, as current. That entry calls onPlaylistClick, passed in as onMoviesClick,
    // every grid item spans one cell, and cards get a 240 dp height.
    CatalogBrowser(
        menuIndex = 2,
        categories = categories.map { it.name to it.count },
        selectedCategoryIndex = categories.indexOf(selectedCategory),
        onCategoryClick = { onCategoryClick(categories[it]) },
        items = movies,
        onItemSelected = onMovieClick,
        // The index joins the id so a playlist listing one movie twice still gets unique keys.
        itemKey = MoviesGridItemKey({ index, movie -> "${movie.id}#$index" }, movies),
        itemSpan = MoviesGridItemSpan({ _, _, _ -> GridItemSpan(1) }, movies),
        itemContentType = MoviesGridItemContentType(movies),
        itemContent = { index, focusedIndex ->
            MoviesGridItemContent(movies, onMovieClick, onFavoriteClick, 240.dp, focusedIndex)(this, index)
        },
        searchQuery = searchQuery,
        onSearchChange = onSearchChange,
        searchHint = "Pesquisar filmes",
        emptyText = "Nenhum filme encontrado",
        onHomeClick = onHomeClick,
        onLiveTvClick = onLiveTvClick,
        onMoviesClick = onPlaylistClick,
        onSeriesClick = onSeriesClick,
        onBackClick = onBackClick
    )
}

/**
 * Moldura comum de Filmes e Séries. Três zonas de foco: o menu do topo (TopMenuKeyHandler, índices
 * 0..4 com a pesquisa no 4), a coluna de categorias e a grelha (MoviesGridKeyHandler); categorias e
 * grelha são um só alvo de foco cada, com o item focado guardado como índice.
 */
@Composable
internal fun <T> CatalogBrowser(
    menuIndex: Int,
    categories: List<Pair<String, Int>>,
    selectedCategoryIndex: Int,
    onCategoryClick: (Int) -> Unit,
    items: List<T>,
    onItemSelected: (T) -> Unit,
    itemKey: (Int) -> Any,
    itemSpan: (LazyGridItemSpanScope.(Int) -> GridItemSpan)?,
    itemContentType: (Int) -> Any?,
    itemContent: @Composable LazyGridItemScope.(index: Int, focusedIndex: MutableState<Int>) -> Unit,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    searchHint: String,
    emptyText: String,
    onHomeClick: () -> Unit,
    onLiveTvClick: () -> Unit,
    onMoviesClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onBackClick: () -> Unit
) {
    // The same count feeds GridCells.Fixed and MoviesGridKeyHandler, so layout and key handling
    // agree on rows of five; item 7, for example, is laid out as the third cell of the second row.
    val columns = 5
    val scope = rememberCoroutineScope()
    val gridState = rememberLazyGridState()
    val categoryListState = rememberLazyListState()
    // focusedIndex goes both to MoviesGridKeyHandler and to each item's content, so key handling
    // and the drawing of the focused card read one shared value.
    val focusedIndex = remember { mutableStateOf(0) }
    val visibleCount = remember { mutableStateOf(0) }
    val windowStart = remember { mutableStateOf(0) }
    val scrollJob = remember { mutableStateOf<Job?>(null) }
    // Built once with the grid state and the two window states it updates; the effect below calls
    // it with each new visible-item count.
    val visibleCountEffect = remember { MoviesGridVisibleCountEffect(gridState, visibleCount, windowStart) }
    // selectedCategoryIndex is -1 when nothing is selected, so the D-pad cursor then starts on the
    // first category.
    var focusedCategory by remember { mutableStateOf(selectedCategoryIndex.coerceAtLeast(0)) }
    var categoriesFocused by remember { mutableStateOf(false) }
    var focusedMenu by remember { mutableStateOf(menuIndex) }
    var menuActive by remember { mutableStateOf(false) }
    // Indices 0 to 3 belong to the menu entries and 4 to the search field.
    val menuRequesters = remember { List(5) { FocusRequester() } }
    val categoriesRequester = remember { FocusRequester() }

    // A new list (category or search changed) starts again from its first item, so the focused
    // index always lies inside it.
    LaunchedEffect(items) {
        focusedIndex.value = 0
        gridState.scrollToItem(0)
    }
    // snapshotFlow emits only when the number of laid-out items changes, not on every scroll
    // frame, so the effect runs once per change.
    LaunchedEffect(gridState) {
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.size }.collect { visibleCountEffect(it) }
    }
    // Runs only on first composition, so the screen opens with the category column focused.
    LaunchedEffect(Unit) { categoriesRequester.requestFocus() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Black)
            .onKeyEvent { e ->
                val back = e.type == KeyEventType.KeyDown && (e.key == Key.Back || e.key == Key.Escape)
                // Only a KeyDown of Back or Escape triggers and is consumed; this handler sees
                // keys after the focused child's own handlers, so it acts only on keys they left
                // unconsumed, and the matching KeyUp passes on.
                if (back) onBackClick()
                back
            }
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackClick) { Icon(Icons.Default.ArrowBack, contentDescription = "Voltar", tint = YouDexWhite) }
            // menuActive is true while any entry or the search field in the row holds focus; it,
            // the menu cursor and the callbacks go to TopMenuKeyHandler, whose result decides
            // whether a key on the row is consumed.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { menuActive = it.hasFocus }
                    .onKeyEvent(
                        TopMenuKeyHandler(
                            menuActive, focusedMenu, { focusedMenu = it }, { categoriesRequester.requestFocus() },
                            onHomeClick, onLiveTvClick, onMoviesClick, onSeriesClick, { menuRequesters[4].requestFocus() },
                            scope, menuRequesters[0], menuRequesters[1], menuRequesters[2], menuRequesters[3], menuRequesters[4]
                        )
                    ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // List order fixes indices 0 to 3, which must line up with menuRequesters and with
                // menuIndex; focusing an entry moves the menu cursor to it.
                listOf("Início" to onHomeClick, "TV ao Vivo" to onLiveTvClick, "Filmes" to onMoviesClick, "Séries" to onSeriesClick)
                    .forEachIndexed { index, (label, onClick) ->
                        MenuItem(label, index == menuIndex, menuRequesters[index], { focusedMenu = index }, onClick)
                    }
                // The search field takes the row's leftover width and uses requester 4; gaining
                // focus moves the menu cursor to 4.
                SearchField(
                    searchQuery,
                    onSearchChange,
                    searchHint,
                    Modifier
                        .weight(1f)
                        .focusRequester(menuRequesters[4])
                        .onFocusChanged { if (it.isFocused) focusedMenu = 4 }
                )
            }
        }

        // The category column is a single focus target whose highlighted row is tracked by
        // focusedCategory; the lambda given to tvFocusable reports focusedCategory only when it is
        // a valid index, so an empty list reports nothing.
        Row(modifier = Modifier.fillMaxSize()) {
            // Up and Down move inside the list; Up on the first category and Left/Right are left
            // to the default focus search, which reaches the menu above and the grid beside.
            LazyColumn(
                state = categoryListState,
                modifier = Modifier
                    .width(280.dp)
                    .fillMaxHeight()
                    .focusRequester(categoriesRequester)
                    .onFocusChanged { categoriesFocused = it.isFocused }
                    .tvFocusable { if (focusedCategory in categories.indices) onCategoryClick(focusedCategory) }
                    .onKeyEvent { e ->
                        val next = when {
                            // Non-KeyDown events and keys other than Up and Down map to -1, which
                            // the range check below treats as not handled.
                            e.type != KeyEventType.KeyDown -> -1
                            e.key == Key.DirectionDown -> focusedCategory + 1
                            e.key == Key.DirectionUp -> focusedCategory - 1
                            else -> -1
                        }
                        // With 10 categories, Down on index 9 gives 10 and Up on index 0 gives -1;
                        // both fall outside 0..9, so the event is returned unconsumed.
                        if (next !in categories.indices) return@onKeyEvent false
                        focusedCategory = next
                        // Scrolling runs in a coroutine so the handler returns at once, with the
                        // cursor already updated.
                        scope.launch { categoryListState.animateScrollToItem(next) }
                        true
                    }
            ) {
                // A row shows the focus border only while the column itself has focus, so moving
                // to the menu or grid drops the border while the selection mark stays.
                itemsIndexed(categories) { index, (name, count) ->
                    CategoryRow(name, count, index == selectedCategoryIndex, categoriesFocused && index == focusedCategory) {
                        // A tap also moves the D-pad cursor to that row, so later Up and Down
                        // continue from it.
                        focusedCategory = index
                        onCategoryClick(index)
                    }
                }
            }

            Box(modifier = Modifier.weight(1f).fillMaxHeight().padding(16.dp)) {
                // The message is drawn under the grid, which stays composed even when empty and so
                // keeps its state and focus target.
                if (items.isEmpty()) {
                    Text(text = emptyText, color = YouDexWhite.copy(alpha = 0.6f), fontSize = 16.sp, modifier = Modifier.align(Alignment.Center))
                }
                // The whole grid is one focusable and the cards take no focus; the key handler
                // receives the focused-index and window states, the grid state and a lambda that
                // moves focus to the categories.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    state = gridState,
                    modifier = Modifier
                        .fillMaxSize()
                        .focusable()
                        .onKeyEvent(
                            MoviesGridKeyHandler(
                                items, columns, { categoriesRequester.requestFocus() }, scope, onItemSelected,
                                focusedIndex, visibleCount, windowStart, scrollJob, gridState
                            )
                        ),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Items are addressed by position: key, span and content type are all looked
                    // up by index into items, so key uniqueness rests on the caller's itemKey.
                    items(items.size, key = itemKey, span = itemSpan, contentType = itemContentType) { index ->
                        itemContent(index, focusedIndex)
                    }
                }
            }
        }
    }
}

/**
 * Draws a menu entry as text that tracks its own focus for weight and highlight, reports gaining
 * focus so the row's cursor follows, and handles taps through pointerInput keyed on onClick, so a
 * new click lambda restarts tap detection.
 */
@Composable
private fun MenuItem(label: String, isCurrent: Boolean, requester: FocusRequester, onFocused: () -> Unit, onClick: () -> Unit) {
    // The background sits before the padding in the chain, so the focus pill covers the padded
    // area.
    var isFocused by remember { mutableStateOf(false) }
    // Enter is left to TopMenuKeyHandler on the row, so only taps are handled here.
    Text(
        text = label,
        color = if (isCurrent) ColorPrimary else YouDexWhite,
        fontSize = 18.sp,
        fontWeight = if (isFocused || isCurrent) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier
            .focusRequester(requester)
            .onFocusChanged {
                isFocused = it.isFocused
                // Only gaining focus is reported; losing it leaves the cursor to whichever entry
                // gains focus next.
                if (it.isFocused) onFocused()
            }
            .focusable()
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) }
            .background(if (isFocused) YouDexWhite.copy(alpha = 0.15f) else Color.Transparent, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/** Linha de categoria: a selecionada tem fundo escuro, a focada pelo D-pad uma borda vermelha. */
@Composable
internal fun CategoryRow(name: String, count: Int, isSelected: Boolean, isFocused: Boolean, onClick: () -> Unit) {
    // Selected and focused are independent marks, so a row can have the dark fill, the red border,
    // both or neither; taps go through pointerInput only, as D-pad focus stays on the enclosing
    // column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .background(if (isSelected) DarkGrey else Color.Transparent, RoundedCornerShape(8.dp))
            .border(2.dp, if (isFocused) ColorPrimary else Color.Transparent, RoundedCornerShape(8.dp))
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The name gets the width left beside the count and is cut with an ellipsis after one
        // line.
        Text(
            text = name,
            color = if (isSelected) ColorPrimary else YouDexWhite,
            fontSize = 15.sp,
            fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        Text(text = count.toString(), color = YouDexWhite.copy(alpha = 0.6f), fontSize = 13.sp)
    }
}

/** Campo de pesquisa dos ecrãs de navegação (canais, filmes, séries). */
@Composable
internal fun SearchField(value: String, onValueChange: (String) -> Unit, hint: String, modifier: Modifier) {
    // The caller's modifier carries sizing and focus wiring; input stays on one line, and the
    // search icon has a null content description, so screen readers skip it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = { Text(hint) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = YouDexWhite,
            unfocusedTextColor = YouDexWhite,
            focusedBorderColor = ColorPrimary,
            unfocusedBorderColor = YouDexWhite.copy(alpha = 0.3f)
        )
    )
}

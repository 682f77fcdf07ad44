/*
 * Feeds the series catalogue into the shared CatalogBrowser and supplies the card it draws for
 * each grid cell. SeriesScreen turns the caller's category objects into name and count pairs plus
 * a selected index. It maps the browser's index callbacks back through the same categories list.
 * The browser hands back a focused index on each item call, and SeriesCard only reads it to choose
 * the border and title weight. Search text, navigation and selection stay with the caller through
 * the passed callbacks.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.youdex.data.model.Series
import com.example.youdex.data.model.SeriesCategory
import com.example.youdex.ui.theme.ColorPrimary
import com.example.youdex.ui.theme.DarkGrey
import com.example.youdex.ui.theme.YouDexWhite

/**
 * Séries: a mesma moldura de Filmes (CatalogBrowser), com cartões de série sem favorito.
 */
@Composable
fun SeriesScreen(
    categories: List<SeriesCategory>,
    series: List<Series>,
    selectedCategory: SeriesCategory?,
    onCategorySelected: (SeriesCategory) -> Unit,
    onSeriesSelected: (Series) -> Unit,
    onHomeClick: () -> Unit,
    onLiveTvClick: () -> Unit,
    onMoviesClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onBackClick: () -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit
) {
    // indexOf gives -1 when selectedCategory is null or not in the list. Item keys join id and
    // position, so two series sharing id 7 at positions 0 and 4 still get distinct keys "7#0" and
    // "7#4". Selection reaches onSeriesSelected both through onItemSelected and through the card's
    // own click.
    CatalogBrowser(
        menuIndex = 3,
        categories = categories.map { it.name to it.count },
        selectedCategoryIndex = categories.indexOf(selectedCategory),
        onCategoryClick = { onCategorySelected(categories[it]) },
        items = series,
        onItemSelected = onSeriesSelected,
        itemKey = IndexedItemKey({ index, s -> "${s.id}#$index" }, series),
        itemSpan = null,
        itemContentType = IndexedItemType(series),
        itemContent = { index, focusedIndex ->
            SeriesCard(series[index], index == focusedIndex.value) { onSeriesSelected(series[index]) }
        },
        searchQuery = searchQuery,
        onSearchChange = onSearchQueryChange,
        searchHint = "Pesquisar séries",
        emptyText = "Nenhuma série encontrada",
        onHomeClick = onHomeClick,
        onLiveTvClick = onLiveTvClick,
        onMoviesClick = onMoviesClick,
        onSeriesClick = onSeriesClick,
        onBackClick = onBackClick
    )
}

/** Pôster com o título por baixo, como MovieCard; a borda vermelha marca o item com foco. */
@Composable
private fun SeriesCard(series: Series, isFocused: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable, so the fill and the press indication stay inside
    // the 8dp rounded corners. An unfocused card gets a zero-width transparent border instead of
    // no border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(DarkGrey)
            .border(if (isFocused) 3.dp else 0.dp, if (isFocused) ColorPrimary else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
    ) {
        // Crop scales the poster to cover the whole 240dp box, trimming whatever overflows.
        AsyncImage(model = series.posterUrl, contentDescription = series.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Drawn after the image so it sits on top along the bottom edge. The year is added only
        // when non-null, so title "Dark" with year 2017 reads "Dark (2017)". Long text stops at
        // two lines with an ellipsis.
        Text(
            text = series.title + (series.year?.let { " ($it)" } ?: ""),
            color = YouDexWhite,
            fontSize = 13.sp,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Normal,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                .padding(8.dp)
        )
    }
}

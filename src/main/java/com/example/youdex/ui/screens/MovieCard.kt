/*
 * Draws one grid card as a stack: the poster fills the box, a gradient band with title and rating
 * lies along the bottom, and a round favorite button sits on top in the top-right corner. The
 * caller decides focus and card height; the card keeps no state of its own and only forwards
 * clicks on the whole card and on the favorite button to its two callbacks.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.youdex.data.model.Movie
import com.example.youdex.ui.theme.ColorPrimary
import com.example.youdex.ui.theme.DarkGrey
import com.example.youdex.ui.theme.YouDexWhite

/**
 * Cartão de filme da grelha: poster, título com ano, nota e botão de favorito. A borda vermelha
 * marca o item com foco do D-pad.
 */
@Composable
fun MovieCard(
    movie: Movie,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    isFocused: Boolean,
    itemHeight: Dp
) {
    // Clip comes before background so the grey fill follows the rounded corners; when not focused
    // the border has zero width and a transparent colour, so nothing is drawn around the card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(itemHeight)
            .clip(RoundedCornerShape(8.dp))
            .background(DarkGrey)
            .border(if (isFocused) 3.dp else 0.dp, if (isFocused) ColorPrimary else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
    ) {
        // Coil loads posterUrl and crops it to fill the card; the grey background shows wherever
        // no image is drawn.
        AsyncImage(
            model = movie.posterUrl,
            contentDescription = movie.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Title band at the bottom, on a dark gradient so the text stays readable on any poster.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                .padding(8.dp)
        ) {
            // The year is appended in parentheses only when present: title Alien with year 1979
            // gives "Alien (1979)", a null year gives just "Alien"; bold marks the focused card.
            Text(
                text = movie.title + (movie.year?.let { " ($it)" } ?: ""),
                color = YouDexWhite,
                fontSize = 13.sp,
                fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Null, zero and negative ratings are hidden; others get one decimal, so 7.46 shows as
            // 7.5, formatted with the default locale's decimal separator.
            movie.rating?.takeIf { it > 0 }?.let { rating ->
                Text(text = "★ ${"%.1f".format(rating)}", color = YouDexWhite.copy(alpha = 0.8f), fontSize = 11.sp)
            }
        }
        // A separate click target in the top-right corner on a half-transparent circle, so
        // toggling a favorite goes to onToggleFavorite instead of onClick.
        IconButton(
            onClick = onToggleFavorite,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(32.dp)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
        ) {
            // A filled red heart when favorite and a white outline otherwise, with the spoken
            // description naming the action a click would take.
            Icon(
                imageVector = if (movie.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (movie.isFavorite) "Remover dos favoritos" else "Adicionar aos favoritos",
                tint = if (movie.isFavorite) ColorPrimary else YouDexWhite
            )
        }
    }
}

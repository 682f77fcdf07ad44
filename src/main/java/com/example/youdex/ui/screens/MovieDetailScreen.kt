/*
 * Shows a movie's details on a TV-style screen: a blurred backdrop, the poster, title, rating,
 * genres and synopsis, plus Back, Play and Favorite actions. Real Compose focus stays on the
 * full-screen root box. A separate integer, `focusedIndex`, tracks which of the three actions is
 * highlighted (0 Back, 1 Play, 2 Favorite). The root's preview key handler moves that index with
 * the D-pad and runs the matching callback on confirm keys. Each action box also has its own click
 * and key-up handlers that set the index before calling the same callback, so the highlight
 * follows whichever input fired.
 */
package com.example.youdex.ui.screens

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.youdex.data.model.Movie
import com.example.youdex.ui.theme.YouDexWhite

/**
 * The caller owns all state changes, since the screen only reports actions through the three
 * callbacks. `isFavorite` defaults to `movie.isFavorite` but can be passed separately, so a caller
 * holding newer favorite state can redraw the star without rebuilding the `Movie`.
 */
@Composable
fun MovieDetailScreen(
    movie: Movie,
    isFavorite: Boolean = movie.isFavorite,
    onBackClick: () -> Unit,
    onPlayClick: () -> Unit,
    onFavoriteClick: () -> Unit
) {
    val rootFocusRequester = remember { FocusRequester() }
    // Of the four requesters, only `rootFocusRequester` is attached to a modifier and asked for
    // focus.
    val playFocusRequester = remember { FocusRequester() }
    val backFocusRequester = remember { FocusRequester() }
    val favoriteFocusRequester = remember { FocusRequester() }
    // Holds a virtual highlight, not Compose focus; it starts at 1, so Play is highlighted on
    // entry.
    var focusedIndex by remember { mutableStateOf(1) }

    // Keyed on `Unit`, so this runs once when the screen enters composition, not on recomposition.
    // The root must hold focus before any D-pad key reaches its `onPreviewKeyEvent`; without this
    // request the key handling below would not run.
    LaunchedEffect(Unit) {
        rootFocusRequester.requestFocus()
        focusedIndex = 1
    }

    // Animates between 1 and 1.12 when `isFavorite` flips; the star icon is sized `24.dp *
    // favoriteScale`, so a favorite star grows to about 26.9dp.
    val favoriteScale by animateFloatAsState(
        targetValue = if (isFavorite) 1.12f else 1f,
        label = "favorite_scale"
    )

    // `focusable()` after `focusRequester` lets the box take focus, and `onPreviewKeyEvent` sees
    // keys before any focused child does.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocusRequester)
            .focusable()
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only key-down events reach this point, so each press acts once and key-up events
                // fall through to children's `onKeyEvent` handlers.
                when (keyEvent.key) {
                    // Left and Up both step back, and Right and Down both step forward. That
                    // matches the layout order Back, Play, Favorite, whether the next button sits
                    // beside or below.
                    Key.DirectionLeft -> {
                        // Clamped, not wrapped: pressing Left on Back (0) stays at 0, and pressing
                        // Right on Favorite (2) stays at 2.
                        focusedIndex = (focusedIndex - 1).coerceAtLeast(0)
                        true
                    }
                    Key.DirectionRight -> {
                        focusedIndex = (focusedIndex + 1).coerceAtMost(2)
                        true
                    }
                    Key.DirectionUp -> {
                        focusedIndex = (focusedIndex - 1).coerceAtLeast(0)
                        true
                    }
                    Key.DirectionDown -> {
                        focusedIndex = (focusedIndex + 1).coerceAtMost(2)
                        true
                    }
                    // Any of these confirm keys runs the action for the highlighted index.
                    // Returning true consumes the event so children don't also get this key-down.
                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter, Key.Spacebar -> {
                        // The clamps keep the index within 0 to 2, so these three branches cover
                        // every reachable value.
                        when (focusedIndex) {
                            0 -> onBackClick()
                            1 -> onPlayClick()
                            2 -> onFavoriteClick()
                        }
                        true
                    }
                    else -> {
                        // Checked through the native Android key code, because no Compose `Key`
                        // constant is used for the remote's yellow programmable button. It toggles
                        // favorite whatever is highlighted.
                        if (keyEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_PROG_YELLOW) {
                            onFavoriteClick()
                            true
                        } else {
                            // Returning false lets unhandled keys, such as system Back, continue
                            // to other handlers.
                            false
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Falls back to the poster when there is no backdrop URL; the image only serves as blurred
        // decoration, so it has no content description.
        AsyncImage(
            model = movie.backdropUrl ?: movie.posterUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .blur(radius = 16.dp),
            contentScale = ContentScale.Crop
        )
        // A dark overlay drawn over the blurred image, going from 75% to 90% opacity toward the
        // bottom, so white text stays readable on any backdrop.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.75f),
                            Color.Black.copy(alpha = 0.9f),
                        )
                    )
                )
        )

        // Topo: botão voltar (TV)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Back box shows its highlight only when the index is 0; otherwise both its
            // background and border are transparent and just the icon shows.
            val backBg = if (focusedIndex == 0) Color.White.copy(alpha = 0.28f) else Color.Transparent
            val backBorder = if (focusedIndex == 0) Color.White.copy(alpha = 0.9f) else Color.Transparent
            // `padding(4.dp)` comes before `clickable`, so the click area is the inner 32dp, not
            // the full 40dp box.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(backBg, RoundedCornerShape(8.dp))
                    .border(1.dp, backBorder, RoundedCornerShape(8.dp))
                    .padding(4.dp)
                    .clickable {
                        // Sets the index first so the highlight moves to the button that was
                        // tapped, keeping the D-pad position in step with touch or mouse input.
                        focusedIndex = 0
                        onBackClick()
                    }
                    .onKeyEvent { ev ->
                        if (ev.type == KeyEventType.KeyUp &&
                            (ev.key == Key.Enter || ev.key == Key.NumPadEnter || ev.key == Key.DirectionCenter || ev.key == Key.Spacebar)
                        ) {
                            // This handler only reacts to key-up and only fires when this box
                            // itself holds focus. The root's preview handler has already consumed
                            // the key-down.
                            focusedIndex = 0
                            onBackClick()
                            true
                        } else {
                            false
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "Voltar",
                    tint = YouDexWhite
                )
            }
        }

        // The 80dp top padding keeps the poster and details below the Back row.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, top = 80.dp, end = 24.dp, bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Fixed 240dp width with a 2:3 aspect ratio gives a 360dp-tall poster, cropped to
            // fill.
            AsyncImage(
                model = movie.posterUrl,
                contentDescription = movie.title,
                modifier = Modifier
                    .width(240.dp)
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )

            // `weight(1f)` gives the text column all width left after the poster and the 24dp gap.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = buildString {
                        append(movie.title)
                        // The year is appended only when present, giving "Title (year)"; a null
                        // year leaves just the title.
                        movie.year?.let { append(" ($it)") }
                    },
                    color = YouDexWhite,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // Hidden when the rating is null or not positive, so a zero rating shows nothing.
                // The `%.1f` format rounds to one decimal (for example 8.46 becomes "8.5") and
                // uses the default locale's decimal separator.
                movie.rating?.takeIf { it > 0 }?.let { rating ->
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFFFFD54F)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "%.1f".format(rating),
                            color = YouDexWhite.copy(alpha = 0.9f),
                            fontSize = 14.sp
                        )
                    }
                }

                // A null genre list is treated as empty, and an empty list hides the line;
                // otherwise genres are joined with bullets, such as "Action • Drama".
                val genres = movie.genres.orEmpty()
                if (genres.isNotEmpty()) {
                    Text(
                        text = genres.joinToString(" • "),
                        color = YouDexWhite.copy(alpha = 0.8f),
                        fontSize = 13.sp
                    )
                }

                Text(
                    text = "Sinopse",
                    color = YouDexWhite.copy(alpha = 0.95f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )

                // Null or whitespace-only descriptions both show the fallback text.
                Text(
                    text = movie.description?.takeIf { it.isNotBlank() } ?: "Descrição não disponível.",
                    color = YouDexWhite.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Ação principal: Reproduzir
                val primaryBorder = if (focusedIndex == 1) Color.White else Color.Transparent
                // When highlighted, the Play button inverts to a red background with white text
                // and a white border; otherwise it is white with black text and no visible border.
                val primaryBg = if (focusedIndex == 1) Color(0xFFB00020) else Color.White
                val primaryText = if (focusedIndex == 1) Color.White else Color.Black
                // The border is drawn before clipping and the background after it, so both follow
                // the 10dp corners. Padding comes after `clickable`, so the whole button, padding
                // included, responds to clicks.
                Box(
                    modifier = Modifier
                        .border(width = 3.dp, color = primaryBorder, shape = RoundedCornerShape(10.dp))
                        .clip(RoundedCornerShape(10.dp))
                        .background(primaryBg)
                        .clickable {
                            focusedIndex = 1
                            onPlayClick()
                        }
                        .onKeyEvent { ev ->
                            if (ev.type == KeyEventType.KeyUp &&
                                (ev.key == Key.Enter || ev.key == Key.NumPadEnter || ev.key == Key.DirectionCenter || ev.key == Key.Spacebar)
                            ) {
                                // Same key-up path as Back: it only runs when this box itself has
                                // focus, and it moves the highlight to Play first.
                                focusedIndex = 1
                                onPlayClick()
                                true
                            } else {
                                false
                            }
                        }
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    Text(
                        text = "Reproduzir",
                        color = primaryText
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same highlight scheme as Back, but with a 2dp border and no inner padding,
                    // so the full 40dp box is the click target.
                    val favBg = if (focusedIndex == 2) Color.White.copy(alpha = 0.28f) else Color.Transparent
                    val favBorder = if (focusedIndex == 2) Color.White.copy(alpha = 0.9f) else Color.Transparent
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .background(favBg, RoundedCornerShape(8.dp))
                            .border(2.dp, favBorder, RoundedCornerShape(8.dp))
                            .clickable {
                                focusedIndex = 2
                                onFavoriteClick()
                            }
                            .onKeyEvent { ev ->
                                if (ev.type == KeyEventType.KeyUp &&
                                    (ev.key == Key.Enter || ev.key == Key.NumPadEnter || ev.key == Key.DirectionCenter || ev.key == Key.Spacebar)
                                ) {
                                    // Key-up confirm on the focused favorite box; it sets the
                                    // index to 2 before toggling.
                                    focusedIndex = 2
                                    onFavoriteClick()
                                    true
                                } else {
                                    false
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon's size and tint both follow `isFavorite`: yellow and scaled up
                        // when it is a favorite, dimmed white at normal size when it is not.
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = "Favorito",
                            modifier = Modifier.size(24.dp * favoriteScale),
                            tint = if (isFavorite) Color(0xFFFFD54F) else YouDexWhite.copy(alpha = 0.6f)
                        )
                    }
                    // The label switches between the current state and the action that would add
                    // the movie, tracking `isFavorite` as passed in, not the movie's own field.
                    Text(
                        text = if (isFavorite) "Favorito" else "Adicionar aos favoritos",
                        color = YouDexWhite.copy(alpha = 0.8f),
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

/*
 * Builds the TV home screen from pixel sizes measured by BoxWithConstraints, which feed the
 * gradient brushes of the background, the main cards and the logo. Each card and button only calls
 * a navigation callback passed in by the caller. The playlist chip takes its state from the expiry
 * field of the active playlist's client info. Main cards and small buttons follow the same
 * pattern: onFocusChanged writes a remembered flag that drives an animated scale and the border.
 * Both tvFocusable and tap detection reach the same onClick, so remote and touch input do the same
 * thing.
 */
package com.example.youdex.ui.screens.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.data.model.Playlist
import com.example.youdex.ui.theme.YouDexRed
import com.example.youdex.ui.util.tvFocusable
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.delay

/**
 * Home em modo TV: três cartões grandes (Canais, Filmes, Séries), uma fila de botões pequenos e, no
 * topo, o relógio, o estado da playlist ativa e os atalhos de atualizar, configurações e conta.
 */
@Composable
fun HomeScreenTV(
    onNavigateToLiveTV: () -> Unit,
    onNavigateToMovies: () -> Unit,
    onNavigateToSeries: () -> Unit,
    onNavigateToAccount: () -> Unit,
    onNavigateToUserManagement: () -> Unit,
    onNavigateToPlaylistInfo: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToRadio: () -> Unit,
    onNavigateToMusic: () -> Unit,
    onRefresh: () -> Unit,
    onToggleMode: () -> Unit,
    viewModel: PlaylistViewModel
) {
    // A null active playlist is passed through to the chip, which then shows "Sem playlist".
    val activePlaylist by viewModel.activePlaylist.collectAsState()
    val density = LocalDensity.current

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // maxWidth and maxHeight are in dp, and the gradient builders receive pixels. For example,
        // 960 dp at density 2 gives 1920f.
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(getBackgroundGradient(widthPx, heightPx))
                .padding(horizontal = 48.dp, vertical = 24.dp)
        ) {
            TopRowTV(activePlaylist, onRefresh, onNavigateToSettings, onNavigateToAccount)
            Spacer(modifier = Modifier.height(32.dp))

            // Cards share the row width equally; each gradient spans the card's own height.
            Row(modifier = Modifier.fillMaxWidth().height(220.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                // This must match the Row's 220.dp height so each card gradient covers the whole
                // card. At density 2 it is 440f.
                val cardHeight = with(density) { 220.dp.toPx() }
                // Each gradient's width is a third of the full measured width. For example, 1920
                // px gives 640f. This includes the page padding and the 24 dp gaps.
                MainCardTV(Modifier.weight(1f), "Canais", getCardCanaisGradient(widthPx / 3, cardHeight), onNavigateToLiveTV) { MonitorOutlineIcon(size = 64.dp) }
                MainCardTV(Modifier.weight(1f), "Filmes", getCardFilmesGradient(widthPx / 3, cardHeight), onNavigateToMovies) { ClapboardOutlineIcon(size = 64.dp) }
                MainCardTV(Modifier.weight(1f), "Séries", getCardSeriesGradient(widthPx / 3, cardHeight), onNavigateToSeries) { PlaySquareOutlineIcon(size = 64.dp) }
            }
            Spacer(modifier = Modifier.height(32.dp))

            // The buttons have a fixed size of 150 by 90 dp. SpaceEvenly spreads the leftover
            // width into equal gaps, counting both edges.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                SmallSquareButtonTV("Playlist", onNavigateToPlaylistInfo) { HourglassOutlineIcon(size = 32.dp) }
                // Material icons need their tint and size set here. The other entries use the
                // outline icon composables with a size argument.
                SmallSquareButtonTV("Usuários", onNavigateToUserManagement) { Icon(Icons.Default.Group, null, tint = HomeColors.white, modifier = Modifier.size(32.dp)) }
                SmallSquareButtonTV("Rádio", onNavigateToRadio) { RadioOutlineIcon(size = 32.dp) }
                SmallSquareButtonTV("Música", onNavigateToMusic) { Icon(Icons.Default.MusicNote, null, tint = HomeColors.white, modifier = Modifier.size(32.dp)) }
                SmallSquareButtonTV("Modo Mobile", onToggleMode) { Icon(Icons.Default.PhoneAndroid, null, tint = HomeColors.white, modifier = Modifier.size(32.dp)) }
            }
        }
    }
}

@Composable
private fun TopRowTV(playlist: Playlist?, onRefresh: () -> Unit, onSettings: () -> Unit, onAccount: () -> Unit) {
    // Both values are computed at first composition, so the clock shows text before the effect's
    // first pass.
    var time by remember { mutableStateOf(currentTime()) }
    var date by remember { mutableStateOf(currentDate()) }
    // Same once-a-minute clock as the mobile home.
    LaunchedEffect(Unit) {
        // The loop never exits on its own. It stops when TopRowTV leaves composition, which
        // cancels the effect at delay.
        while (true) {
            time = currentTime()
            date = currentDate()
            delay(60_000)
        }
    }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(90.dp, 40.dp).clip(RoundedCornerShape(6.dp)).background(getLogoGradient(90f * LocalDensity.current.density)),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "UCP", color = HomeColors.white, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.width(24.dp))
        PlaylistStatusChip(playlist)
        // This weighted spacer takes all free width, pushing the clock and the three icon buttons
        // to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            Text(text = time, color = HomeColors.white, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Text(text = date, color = HomeColors.white.copy(alpha = 0.95f), fontSize = 12.sp)
        }
        Spacer(modifier = Modifier.width(16.dp))
        IconButton(onClick = onRefresh) { RefreshOutlineIcon(size = 28.dp) }
        IconButton(onClick = onSettings) { SettingsOutlineIcon(size = 28.dp) }
        IconButton(onClick = onAccount) { UserOutlineIcon(size = 28.dp) }
    }
}

/** Estado pela data de expiração da conta Xtream (segundos Unix); sem data a playlist conta como ativa. */
private fun playlistStatus(expDate: String?): PlaylistStatus {
    // A null or non-numeric expDate returns ACTIVE at once. Otherwise the seconds are turned into
    // milliseconds before subtracting the current time.
    val remainingMs = (expDate?.toLongOrNull() ?: return PlaylistStatus.ACTIVE) * 1000 - System.currentTimeMillis()
    return when {
        remainingMs < 0 -> PlaylistStatus.EXPIRED
        // Seven days is 604,800,000 ms, and the L suffix keeps the product in Long. An expiry
        // three days away leaves 259,200,000 ms, which is below that limit and gives WARNING.
        remainingMs < 7L * 24 * 60 * 60 * 1000 -> PlaylistStatus.WARNING
        else -> PlaylistStatus.ACTIVE
    }
}

@Composable
private fun PlaylistStatusChip(playlist: Playlist?) {
    // The if/when yields a label and color Pair, destructured here. A null playlist never reaches
    // playlistStatus.
    val (label, color) = if (playlist == null) {
        "Sem playlist" to HomeColors.white.copy(alpha = 0.6f)
    } else when (playlistStatus(playlist.clientInfo?.exp_date)) {
        PlaylistStatus.ACTIVE -> "${playlist.name}: ativa" to HomeColors.statusOnline
        PlaylistStatus.WARNING -> "${playlist.name}: expira em breve" to Color(0xFFFFD700)
        PlaylistStatus.EXPIRED -> "${playlist.name}: expirada" to YouDexRed
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 10 dp dot filled with the status color, drawn before the label.
        Box(modifier = Modifier.size(10.dp).background(color, CircleShape))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = label, color = HomeColors.white, fontSize = 16.sp)
    }
}

@Composable
private fun MainCardTV(modifier: Modifier, title: String, gradient: Brush, onClick: () -> Unit, icon: @Composable () -> Unit) {
    // Each card remembers its own focus flag, which the scale and the border both read.
    val isFocused = remember { mutableStateOf(false) }
    // Animates toward 1.05 while focused and back to 1 when focus leaves.
    val scale by animateFloatAsState(targetValue = if (isFocused.value) 1.05f else 1f)
    val shape = RoundedCornerShape(16.dp)
    // scale comes before background and border, so the gradient, the border and the content all
    // grow together. padding comes last, so it only insets the icon and the title.
    Column(
        modifier = modifier
            .fillMaxSize()
            .scale(scale)
            .onFocusChanged { isFocused.value = it.isFocused }
            .tvFocusable(onClick)
            .pointerInput(onClick) { detectTapGestures(onPress = { mainCardPress(it, isFocused) }, onTap = { onClick() }) }
            .background(gradient, shape)
            .border(BorderStroke(if (isFocused.value) 3.dp else 1.dp, HomeColors.white.copy(alpha = if (isFocused.value) 1f else 0.12f)), shape)
            .padding(24.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        // With SpaceBetween the icon sits at the top and the title at the bottom of the card.
        icon()
        Text(text = title, color = HomeColors.white, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SmallSquareButtonTV(label: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
    // Same focus pattern as MainCardTV, with a larger 1.08 scale and no background fill.
    val isFocused: MutableState<Boolean> = remember { mutableStateOf(false) }
    val scale by animateFloatAsState(targetValue = if (isFocused.value) 1.08f else 1f)
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .size(150.dp, 90.dp)
            .scale(scale)
            .onFocusChanged { isFocused.value = it.isFocused }
            .tvFocusable(onClick)
            .pointerInput(onClick) { detectTapGestures(onPress = { smallSquareButtonPress(it, isFocused) }, onTap = { onClick() }) }
            .border(BorderStroke(3.dp, if (isFocused.value) HomeColors.white else HomeColors.white.copy(alpha = 0.5f)), shape),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        icon()
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = label, color = HomeColors.white, fontSize = 14.sp)
    }
}

/*
 * Builds the phone home screen: a full-size box with a background gradient sized from its own
 * measured size, holding a vertically scrolling column with a top bar, three large navigation
 * cards and a row of three small buttons. Every action comes in as a caller lambda that defaults
 * to a no-op, so the screen decides nothing about where a tap leads. State stays local: the
 * measured container size, the clock strings refreshed inside TopRowMobile, a measured logo width,
 * and a pressed flag per card or button that drives a small scale animation. The clock strings
 * come from currentTime and currentDate, which format the device clock with the default locale.
 */
package com.example.youdex.ui.screens.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The Informac button and the profile icon in the top bar both call onNavigateToAccount.
 * onReloadPortal is reached only through the refresh icon.
 */
@Composable
fun HomeScreenMobile(
    onNavigateToLiveTV: () -> Unit = {},
    onNavigateToMovies: () -> Unit = {},
    onNavigateToSeries: () -> Unit = {},
    onNavigateToAccount: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onReloadPortal: () -> Unit = {},
    onToggleMode: () -> Unit = {}
) {
    // Layout margins and gaps
    val horizontalMargin = 20.dp
    // horizontalMargin is also baked into the card gradients below as the literal 40 (20dp on each
    // side), so changing the margin means changing that number too.
    val cardVerticalGap = 16.dp
    // Measured container size drives the background gradient; falls back to the screen size until measured
    var containerSizeState by remember { mutableStateOf(androidx.compose.ui.geometry.Offset(0f, 0f)) }
    // Density converts the dp fallback and the card sizes into the pixel units the gradient
    // helpers take.
    val density = LocalDensity.current
    // screenWidthDp and screenHeightDp give the fallback background size before the container is
    // measured and key the card gradients.
    val configuration = LocalConfiguration.current

    // On the first pass containerSizeState is (0,0), so each axis falls back to the screen size in
    // px, e.g. 360dp at density 3 gives 1080px. When onGloballyPositioned stores the real size,
    // the state change recomposes and the gradient is rebuilt. Later callbacks that store an equal
    // Offset do not trigger recomposition, because mutableStateOf compares values structurally.
    Box(modifier = Modifier
        .fillMaxSize()
    .background(
        getBackgroundGradient(
            if (containerSizeState.x > 0f) containerSizeState.x else with(density){configuration.screenWidthDp.dp.toPx()}, 
            if (containerSizeState.y > 0f) containerSizeState.y else with(density){configuration.screenHeightDp.dp.toPx()}
        )
    )
        .onGloballyPositioned { coords ->
            containerSizeState = androidx.compose.ui.geometry.Offset(coords.size.width.toFloat(), coords.size.height.toFloat())
        }
    ) {
        // verticalScroll comes before padding, so the 20dp/16dp insets sit inside the scrolled
        // content and move with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(androidx.compose.foundation.rememberScrollState())
                .padding(horizontal = horizontalMargin, vertical = 16.dp)
        ) {
            // Top row with logo, datetime and icons
            TopRowMobile(modifier = Modifier.fillMaxWidth(), onRefresh = onReloadPortal, onSettings = onNavigateToSettings, onProfile = onNavigateToAccount)

            // Each of the three cards below builds its gradient for a width of screenWidthDp minus
            // 40dp and a height of 165dp, matching the height modifier. For example, 360dp at
            // density 2.75 gives 880px by 453.75px. remember is keyed only on screenWidthDp, so
            // the brush is rebuilt only when the width in dp changes.
            Spacer(modifier = Modifier.height(32.dp))

            // Big featured Canais card
            MainCardMobile(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(165.dp),
                    title = "Canais",
                    // compute gradient to match container width so both ends reach screen edges
                    gradient = remember(configuration.screenWidthDp) { with(density) { getCardCanaisGradient(( (configuration.screenWidthDp - 40).dp).toPx(), 165.dp.toPx()) } },
                    icon = { Icon(Icons.Default.Tv, contentDescription = "TV", tint = HomeColors.white, modifier = it) },
                    onClick = onNavigateToLiveTV
            )

            // The same gap constant separates every pair of cards, so one edit changes both gaps.
            Spacer(modifier = Modifier.height(cardVerticalGap))

            // Filmes card
            MainCardMobile(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(165.dp),
                    title = "Filmes",
                    gradient = remember(configuration.screenWidthDp) { with(density) { getCardFilmesGradient(( (configuration.screenWidthDp - 40).dp).toPx(), 165.dp.toPx()) } },
                    icon = { Icon(Icons.Default.Movie, contentDescription = "Movies", tint = HomeColors.white, modifier = it) },
                    onClick = onNavigateToMovies
            )

            // Gap between the Filmes and Series cards.
            Spacer(modifier = Modifier.height(cardVerticalGap))

            // Series card
            MainCardMobile(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(165.dp),
                    title = "Series",
                    gradient = remember(configuration.screenWidthDp) { with(density) { getCardSeriesGradient(( (configuration.screenWidthDp - 40).dp).toPx(), 165.dp.toPx()) } },
                    icon = { Icon(Icons.Default.LiveTv, contentDescription = "Series", tint = HomeColors.white, modifier = it) },
                    onClick = onNavigateToSeries
            )

            // Separates the card stack from the bottom button row by the same 32dp used under the
            // top bar.
            Spacer(modifier = Modifier.height(32.dp))

            // Bottom three small buttons
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // SpaceEvenly spreads the three fixed 130dp buttons across the row's width.
                SmallSquareButtonMobile(
                    label = "Informac",
                    drawIcon = { Icon(Icons.Default.Info, contentDescription = "Info", tint = HomeColors.white, modifier = it) },
                    onClick = onNavigateToAccount
                )
                // Uses the canvas-drawn DrawTVIcon rather than a vector icon; it receives the same
                // 28dp size modifier as the other icons.
                SmallSquareButtonMobile(
                    label = "Modo TV",
                    drawIcon = { DrawTVIcon(it) },
                    onClick = onToggleMode
                )
                SmallSquareButtonMobile(
                    label = "R\u00E1dio",
                    drawIcon = { Icon(Icons.Default.Radio, contentDescription = "Radio", tint = HomeColors.white, modifier = it) },
                    onClick = {}
                )
            }
        }
    }
}

/**
 * SpaceBetween pins the logo to the left edge and the clock and icon cluster to the right edge.
 */
@Composable
private fun TopRowMobile(modifier: Modifier = Modifier, onRefresh: () -> Unit, onSettings: () -> Unit, onProfile: () -> Unit) {
    // Seeded once by remember, so the first frame already shows the time before the effect runs.
    var dateTime by remember { mutableStateOf(currentTime()) }
    var date by remember { mutableStateOf(currentDate()) }

    // Refresh the clock once a minute
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this loop once and cancels it when TopRowMobile leaves
        // composition. delay is the suspension point where that cancellation lands.
        while (true) {
            dateTime = currentTime()
            date = currentDate()
            // 60_000 ms is one minute between refreshes; both strings are reassigned together.
            delay(60_000)
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Logo (UCP)  keep small, left aligned
        var logoWidth by remember { mutableStateOf(0f) }
        // The outer 60x32dp box measures its own width in px and passes it to getLogoGradient. On
        // the first frame logoWidth is 0f until the measurement arrives and recomposes. The value
        // is the outer width, not the 54dp inner box.
        Box(modifier = Modifier
            .size(60.dp, 32.dp)
            .onGloballyPositioned { coords -> logoWidth = coords.size.width.toFloat() },
            contentAlignment = Alignment.CenterStart
        ) {
            // clip comes before background, so the gradient is cut to the 4dp rounded corners.
            Box(
                modifier = Modifier
                    .size(54.dp, 28.dp)
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                    .background(getLogoGradient(logoWidth)),
                contentAlignment = Alignment.Center
            ) {
                // The logo text is fixed; it is not derived from any parameter.
                Text(text = "UCP", color = HomeColors.white, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Right cluster
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // time + date
            Column(horizontalAlignment = Alignment.End) {
                // Shows the HH:mm string from the ticking state, in extra-bold 18sp.
                Text(text = dateTime, color = HomeColors.white, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                // The date line is smaller and at 95% alpha, under the time.
                Text(text = date, color = HomeColors.white.copy(alpha = 0.95f), fontSize = 10.sp)
            }
            // Gap between the clock column and the first icon.
            Spacer(modifier = Modifier.width(8.dp))

            // Icons: list, refresh, settings, profile
            IconCircle(onClick = {}, content = { Icon(Icons.Default.List, contentDescription = "List", tint = HomeColors.white) })
            // Refresh routes to onReloadPortal via the onRefresh parameter.
            IconCircle(onClick = onRefresh, content = { Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = HomeColors.white) })
            // Settings routes to onNavigateToSettings.
            IconCircle(onClick = onSettings, content = { Icon(Icons.Default.Settings, contentDescription = "Settings", tint = HomeColors.white) })
            // Profile routes to onNavigateToAccount.
            IconCircle(onClick = onProfile, content = { Icon(Icons.Default.AccountCircle, contentDescription = "Profile", tint = HomeColors.white) })

            // Small gap before the 8dp status dot.
            Spacer(modifier = Modifier.width(4.dp))

            // Online indicator
            Box(modifier = Modifier
                .size(8.dp)
                .background(HomeColors.statusOnline, shape = CircleShape))
        }
    }
}

/**
 * Large tappable card: a gradient background, shadow, border and two painted bands, with an icon
 * and title laid out in a row.
 */
@Composable
private fun MainCardMobile(
    modifier: Modifier = Modifier,
    title: String,
    gradient: Brush,
    icon: @Composable (Modifier) -> Unit,
    onClick: () -> Unit
) {
    // Despite its name, this flag is true only while a pointer is held down on the card.
    // focusable() does not change it.
    var isFocused by remember { mutableStateOf(false) }
    // 1.02 grows a 165dp-tall card by about 3.3dp while it is pressed.
    val targetScale = if (isFocused) 1.02f else 1f
    // animateFloatAsState animates toward each new target, so a press and its release both ease
    // rather than jump.
    val scale by animateFloatAsState(targetValue = targetScale)
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)
    
    // Order matters. scale comes first, so the shadow, gradient, border and drawn bands all grow
    // together. drawBehind runs after background and border, so its 6px dark strip at the bottom
    // and its 45%-height white band paint over them but under the children. Those rects use raw
    // pixels (6f, 16f), so they do not track the 16dp shape across densities.
    Box(
        modifier = modifier
            .scale(scale)
            .focusable()
            .pointerInput(Unit) {
                // onPress sets the flag, and tryAwaitRelease suspends until the pointer is lifted
                // or cancelled, so the scale resets either way. onTap fires only for a completed
                // tap.
                detectTapGestures(
                    onPress = { offset ->
                        isFocused = true
                        tryAwaitRelease()
                        isFocused = false
                    },
                    onTap = { onClick() }
                )
            }
            // subtle elevation/shadow
            .shadow(12.dp, shape, clip = false)
            .background(gradient, shape = shape)
            .border(BorderStroke(1.dp, HomeColors.white.copy(alpha = 0.12f)), shape)
            // inner bottom shadow for depth
            .drawBehind {
                // bottom inner shadow
                drawRoundRect(
                    color = Color(0x66000000),
                    topLeft = androidx.compose.ui.geometry.Offset(0f, size.height - 6f),
                    size = androidx.compose.ui.geometry.Size(size.width, 6f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(16f, 16f)
                )
                // small white highlight at the top
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.06f),
                    topLeft = androidx.compose.ui.geometry.Offset(0f, 0f),
                    size = androidx.compose.ui.geometry.Size(size.width, size.height * 0.45f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(16f, 16f)
                )
            }
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Translucent inner highlight (glass effect)
        Box(modifier = Modifier
            .matchParentSize()
            .background(Color.White.copy(alpha = 0.04f), shape = shape)
        )

        // The row fills the area left after the card's 16dp padding.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon box
            Box(modifier = Modifier.size(54.dp), contentAlignment = Alignment.Center) {
                // The icon slot gets its own 54dp size modifier, matching its box.
                icon(Modifier.size(54.dp))
            }

            // Fixed gap between the icon and the title column.
            Spacer(modifier = Modifier.width(16.dp))

            // weight(1f) gives the title column all the width left after the icon and gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // The title is the only text on the card.
                Text(text = title, color = HomeColors.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Trailing space below the title inside the column.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Draws a TV outline in the canvas's pixel space, so it scales to whatever size modifier it
 * receives.
 */
@Composable
fun DrawTVIcon(mod: Modifier = Modifier) {
    // Simple TV icon drawn via Canvas: rounded rect + stand
    androidx.compose.foundation.Canvas(modifier = mod) {
        // Every coordinate below is a fraction of w or h. For example, a 28dp canvas at density 3
        // is 84px.
        val w = size.width
        val h = size.height
        // The 5px stroke is in raw pixels, so its thickness relative to the icon shrinks as
        // density rises.
        val stroke = Stroke(width = 5f)
        // The screen spans 8% to 72% of the height; at 84px that is 6.72px to 60.48px. The stand
        // sits at 84% (70.56px), and the antenna rises from the screen top to 2%.
        val screenTop = h * 0.08f
        val screenHeight = h * 0.64f
        // Screen
        drawRoundRect(color = HomeColors.white, topLeft = androidx.compose.ui.geometry.Offset(0f, screenTop), size = androidx.compose.ui.geometry.Size(w, screenHeight), cornerRadius = androidx.compose.ui.geometry.CornerRadius(6f, 6f), style = stroke)
        // Stand
        drawLine(color = HomeColors.white, start = androidx.compose.ui.geometry.Offset(w * 0.35f, h * 0.84f), end = androidx.compose.ui.geometry.Offset(w * 0.65f, h * 0.84f), strokeWidth = 5f)
        // Antenna
        drawLine(color = HomeColors.white, start = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.08f), end = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.02f), strokeWidth = 5f)
    }
}

/**
 * Fixed-size outlined button with an icon over a label, using the same press-to-scale pattern as
 * MainCardMobile.
 */
@Composable
private fun SmallSquareButtonMobile(label: String, drawIcon: @Composable (Modifier) -> Unit, onClick: () -> Unit) {
    // True only while a pointer is held down on the button.
    var isFocused by remember { mutableStateOf(false) }
    // At 1.02 the 130dp button widens by 2.6dp while pressed.
    val target = if (isFocused) 1.02f else 1f
    val scale by animateFloatAsState(targetValue = target)

    // The border is drawn before the transparent background, and both use the same 12dp corner
    // shape.
    Column(
        modifier = Modifier
            .width(130.dp)
            .height(75.dp)
            .scale(scale)
            .focusable()
            .pointerInput(Unit) {
                detectTapGestures(
                    onPress = { offset ->
                        isFocused = true
                        tryAwaitRelease()
                        isFocused = false
                    },
                    onTap = { onClick() }
                )
            }
            .border(BorderStroke(3.dp, HomeColors.white), androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .background(Color.Transparent, shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Icon
        drawIcon(
            Modifier.size(28.dp)
        )
        // Gap between the icon and the label.
        Spacer(modifier = Modifier.height(4.dp))
        // The label is drawn in white at 14sp.
        Text(text = label, color = HomeColors.white, fontSize = 14.sp)
    }
}

/**
 * Wraps a small content slot in a Material3 IconButton so the tap handling and ripple come from
 * IconButton.
 */
@Composable
private fun IconCircle(onClick: () -> Unit, content: @Composable () -> Unit) {
    // onClick is passed straight through to IconButton.
    IconButton(onClick = onClick) {
        // Centres the icon in a fixed 32dp box.
        Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            content()
        }
    }
}

/** Hora atual, "HH:mm", para o relógio do topo. */
fun currentTime(): String = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date())

/** Data atual, "dd/MM/yyyy", mostrada sob o relógio. */
fun currentDate(): String = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault()).format(java.util.Date())

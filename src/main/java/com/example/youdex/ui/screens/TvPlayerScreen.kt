/*
 * Displays one stream full screen on a TV. A PlayerView shows the ExoPlayer that PlayerViewModel
 * supplies, and the screen adds its own loading and parental-control overlays and remote-key
 * handling. Navigation arguments and back-stack saved state go into viewModel.initialize, and the
 * ViewModel's flows, collected as Compose state, drive what is drawn. Remote keys toggle
 * showControls and restart one 3-second hide timer that all handlers share. When viewModel.trigger
 * changes, the video view is rebuilt, and a parental block replaces the whole player area until
 * the overlay reports authentication.
 */
package com.example.youdex.ui.screens

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.example.youdex.data.model.AudioVisualizationType
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ChannelCategory
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.ui.util.handleDPadKeyEvents
import com.example.youdex.ui.viewmodel.PlayerViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composable entry for playback. streamId, streamType and initialUri restart initialization when
 * they change, and provider and the back-stack data are passed along to the ViewModel.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun PlayerScreen(
    navController: NavController,
    streamId: String,
    provider: PlaylistType,
    streamType: ContentType,
    initialUri: String? = null,
    viewModel: PlayerViewModel = androidx.hilt.navigation.compose.hiltViewModel()
) {
    val context = LocalContext.current
    val activity = context as? Activity

    // Each collected flow recomposes the screen when the ViewModel emits a new value.
    val isPlayerInitialized by viewModel.isPlayerInitialized.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val currentPosition by viewModel.currentPosition.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val playbackSpeed by viewModel.playbackSpeed.collectAsState()

    // Estados do diálogo de resume progress
    val showResumeDialog by viewModel.showResumeDialog.collectAsState()
    val savedPosition by viewModel.savedPositionForDialog.collectAsState()
    val savedDuration by viewModel.savedDurationForDialog.collectAsState()

    var showSpeedMenu by remember { mutableStateOf(false) }
    var showEpgDialog by remember { mutableStateOf(false) }
    // Read only by the PlayerView factory, so a later change to it does not reach a view that
    // already exists, because the update block sets only the player.
    var resizeMode by remember { mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    var showControls by remember { mutableStateOf(true) }

    // Holds the pending hide coroutine so that each new schedule cancels the one before it and
    // only one timer is ever waiting.
    var hideTimerJob by remember { mutableStateOf<Job?>(null) }
    // Scope bound to this composition, so its jobs are cancelled when PlayerScreen leaves the
    // tree.
    val coroutineScope = rememberCoroutineScope()


    // Tipo de visualização de áudio
    var visualizationType by remember {
        mutableStateOf(AudioVisualizationType.CIRCULAR_SPECTRUM)
    }


    // Lista de canais
    var channelsList by remember { mutableStateOf<List<Channel>>(emptyList()) }

    // Controle parental
    val isParentalBlocked by viewModel.isParentalBlocked.collectAsState()
    var isParentalAuthenticated by remember { mutableStateOf(false) }

    // Inicializa o player quando há uma URI
    LaunchedEffect(streamId, streamType, initialUri) {
        // With a null URI this effect does nothing, and the ViewModel is not initialized from
        // here.
        if (initialUri != null) {
            // Category comes from this screen's own saved state, and the channel list comes from
            // the previous entry, which must have stored it under "channels_list". A missing list
            // becomes empty.
            val category = navController.currentBackStackEntry?.savedStateHandle?.get<ChannelCategory>("category")
            val channels: List<Channel> = navController.previousBackStackEntry?.savedStateHandle?.get<List<Channel>>("channels_list") ?: emptyList()

            viewModel.initialize(
                context = context,
                streamId = streamId,
                streamUrl = initialUri,
                streamType = streamType,
                provider = provider,
                initialCategory = category,
                initialChannels = channels
            )
        }
    }

    // Parental status is checked again for each new stream.
    LaunchedEffect(streamId) {
        viewModel.checkParentalControl()
    }
    // Reruns whenever either flag changes, so playback is stopped and the toast appears each time
    // the state becomes blocked and not authenticated.
    LaunchedEffect(isParentalAuthenticated, isParentalBlocked) {
        if (isParentalBlocked && !isParentalAuthenticated) {
            viewModel.stop()
            android.widget.Toast.makeText(context, "🔒 Conteúdo Bloqueado", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    // Voltar: retorna à tela anterior
    BackHandler {
        // Back only pops this destination and does not stop the player first.
        navController.popBackStack()
    }

    // Reinicia o timer que oculta os controles
    fun scheduleHideControls() {
        hideTimerJob?.cancel()
        hideTimerJob = coroutineScope.launch {
            // Tempo para esconder os controles após inatividade
            delay(3000)
            showControls = false
        }
    }

    // Timer inicial
    LaunchedEffect(Unit) {
        scheduleHideControls()
    }

    // Cancela o timer de ocultação ao sair
    DisposableEffect(Unit) {
        // Cancels a pending hide so that it cannot write showControls after the screen is
        // disposed.
        onDispose {
            hideTimerJob?.cancel()
        }
    }

    // Reinicia o timer sempre que os controles aparecem
    LaunchedEffect(showControls) {
        if (showControls) {
            scheduleHideControls()
        }
    }

    // focusable lets the Box receive key events. Each handler returns true to consume the key or
    // false to let Compose focus navigation handle it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusable()
            .handleDPadKeyEvents(
                // Com os controles ocultos, as teclas os exibem e consomem o evento;
                // com os controles visíveis, o evento segue para a navegação do foco.
                onEnter = {
                    if (!showControls) {
                        showControls = true
                        scheduleHideControls()
                        true // Consome o evento: mostra os controles
                    } else {
                        false // Não consome: deixa o foco indo para os botões
                    }
                },
                onMenu = {
                    if (!showControls) {
                        showControls = true
                        scheduleHideControls()
                        true // Consome o evento: mostra os controles
                    } else {
                        false
                    }
                },
                onSpace = {
                    if (!showControls) {
                        showControls = true
                        scheduleHideControls()
                        true // Consome o evento: mostra os controles
                    } else {
                        false
                    }
                },
                onVisibleSpace = {
                    if (!showControls) {
                        showControls = true
                        scheduleHideControls()
                        true // Consome o evento
                    } else {
                        false // Deixa o foco navegar
                    }
                },
                onVisibleEnter = {
                    if (showControls) {
                        // With the controls visible, Enter only renews the timer and leaves the
                        // click to the focused button.
                        scheduleHideControls() // Renova o timer
                        // Retorna false para o Compose tratar o foco
                        false
                    } else {
                        false
                    }
                },
                // Botões de mídia (retornam true para serem capturados aqui)
                onPlayPause = { if (isPlaying) viewModel.pause() else viewModel.play(); showControls = true; scheduleHideControls(); true },

                onDpadUp = {
                    showControls = true // Força a barra a aparecer
                    scheduleHideControls() // Renova o timer
                    false // Não consome: deixa o Compose mover o foco
                },

                onDpadDown = {
                    if (showControls) {
                        // Visible controls: keep them up and let focus move down.
                        scheduleHideControls()
                        false // Deve retornar false
                    } else {
                        // Hidden controls: the first Down press only reveals them and is
                        // swallowed, so it does not move focus.
                        showControls = true
                        scheduleHideControls()
                        true // Consome para mostrar a barra
                    }
                },
                onDpadLeft = {
                    if (showControls) {
                        scheduleHideControls()
                        false // Não consome: permite a navegação do foco
                    } else {
                        // Left seeks backward only while the controls are hidden. When they are
                        // visible, Left moves focus between buttons instead.
                        viewModel.seekBackward(); showControls = true; scheduleHideControls()
                        true // Consome para Retroceder
                    }
                },
                onDpadRight = {
                    if (showControls) {
                        scheduleHideControls()
                        false // Deve retornar false
                    } else {
                        // Same as Left but seeks forward, so hidden controls plus Right means skip
                        // ahead rather than navigate.
                        viewModel.seekForward(); showControls = true; scheduleHideControls()
                        true // Consome para Avançar
                    }
                },
                // Botões de mídia (retornam true para serem capturados aqui)
                onFastForward = { viewModel.seekForward(); showControls = true; scheduleHideControls(); true },
                onRewind = { viewModel.seekBackward(); showControls = true; scheduleHideControls(); true },
                onHeadphoneHook = { if (isPlaying) viewModel.pause() else viewModel.play(); showControls = true; scheduleHideControls(); true },
            )
    ) {
        // While blocked, the player view is not composed at all, so no video surface shows behind
        // the overlay. A successful unlock marks the session authenticated and asks the ViewModel
        // to re-evaluate.
        if (isParentalBlocked && !isParentalAuthenticated) {
            com.example.youdex.ui.components.ParentalControlOverlay { isParentalAuthenticated = true; viewModel.checkParentalControl() }
        } else {
            // Senha correta: garanta que a proteção seja liberada
            if (isParentalAuthenticated && isParentalBlocked) {
                // Runs once each time this branch enters composition in the
                // authenticated-but-still-flagged state, asking the ViewModel to re-evaluate
                // isParentalBlocked.
                LaunchedEffect(Unit) { viewModel.checkParentalControl() }
            }

            // Player View
            key(viewModel.trigger.collectAsState().value) {
                // Read when the keyed block composes. A new trigger value discards the old
                // AndroidView and runs the factory again with whatever player getPlayer returns
                // then.
                val player: ExoPlayer? = viewModel.getPlayer()
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            // Hides PlayerView's built-in controls.
                            useController = false // Usaremos nossos próprios controles
                            // The explicit this is needed because the local resizeMode state would
                            // otherwise shadow the view property and the line would assign the
                            // variable to itself.
                            this.resizeMode = resizeMode
                            // Same shadowing applies: the local player value is assigned to the
                            // view's player property.
                            this.player = player
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            visibility = android.view.View.VISIBLE
                            setBackgroundColor(android.graphics.Color.BLACK)
                            // Logs creation details of the new view for debugging.
                            Log.d(
                                "PlayerScreen",
                                "\uD83C\uDFAC PlayerView criado: visibility=$visibility, player=${this.player != null}, hasVideo=${player?.videoSize != null}"
                            )
                        }
                    },
                    update = { view -> view.player = viewModel.getPlayer() },
                    modifier = Modifier.fillMaxSize().background(Color.Black).zIndex(0f)
                )
            }

            // Declared after the AndroidView inside the same Box, so it draws on top of the video
            // and covers it until the ViewModel reports initialization.
            if (!isPlayerInitialized) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        CircularProgressIndicator(color = Color.White)
                        Text(
                            text = "Carregando...",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Converts milliseconds to a clock string using integer division, which drops partial seconds. For
 * example, 3,725,000 ms becomes 3725 s, which is 1 h 2 min 5 s, giving "1:02:05".
 */
private fun formatTime(millis: Long): String {
    val totalSeconds = millis / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60

    // The hour field appears only when it is nonzero, so 65,000 ms gives "1:05" with unpadded
    // minutes, while longer values pad minutes and seconds to two digits.
    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%d:%02d", minutes, seconds)
    }
}

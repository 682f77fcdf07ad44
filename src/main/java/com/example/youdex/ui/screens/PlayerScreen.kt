/*
 * Builds the full-screen playback screen for movies, series episodes, live TV and radio, drawing
 * everything from a PlayerViewModel and a PlaylistViewModel. Flows from PlayerViewModel drive
 * which branch is drawn: a loading spinner, a PlayerView bound to the shared player, or an audio
 * visualizer for radio. Side effects keep the window awake while playing, force portrait when
 * asked, poll visualization preferences, and stop the player when the screen leaves composition.
 * Remote keys and taps restart a five-second timer that hides the top bar and bottom controls,
 * while the seek bar only seeks when a drag ends or on a tap.
 */
package com.example.youdex.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.youdex.api.XtreamEpgEntry
import com.example.youdex.data.model.AudioVisualizationType
import com.example.youdex.data.repository.VisualizationPreferences
import com.example.youdex.ui.components.audio.AudioVisualizer
import com.example.youdex.ui.theme.YouDexBlue
import com.example.youdex.ui.theme.YouDexDarkSurface
import com.example.youdex.ui.theme.YouDexPurple
import com.example.youdex.ui.theme.YouDexRed
import com.example.youdex.ui.theme.YouDexWhite
import com.example.youdex.ui.viewmodel.PlayerViewModel
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Entry point of the screen, and it owns all local UI state (controls visibility, menus, resize
 * mode). Playback itself is started through viewModel.play and stopped on dispose. The extra ids
 * (contentId, episodeId, seriesId, season, episode) are passed to play only, apart from contentId,
 * which also picks the EPG channel when contentType is LIVE_TV.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    videoUrl: String,
    title: String = "",
    isRadio: Boolean = false,
    contentId: String? = null,
    contentType: com.example.youdex.data.model.ContentType = com.example.youdex.data.model.ContentType.MOVIE,
    episodeId: String? = null,
    seriesId: String? = null,
    season: Int? = null,
    episode: Int? = null,
    forcePortrait: Boolean = false,
    onBack: () -> Unit,
    playlistViewModel: PlaylistViewModel,
    viewModel: PlayerViewModel = viewModel()
) {

    // Each collected flow triggers recomposition when it emits, so the branches below switch
    // between spinner and PlayerView as soon as isPlayerInitialized flips.
    val isInitialized by viewModel.isPlayerInitialized.collectAsState()
    // Read once and kept across recompositions because remember has no key, so a different
    // instance returned later by getPlayer is not picked up here.
    val exoPlayer = remember { viewModel.getPlayer() }
    val isPlaying by viewModel.isPlaying.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val currentPosition by viewModel.currentPosition.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val playbackSpeed by viewModel.playbackSpeed.collectAsState()
    val showResumeDialog by viewModel.showResumeDialog.collectAsState()
    val savedPositionForDialog by viewModel.savedPositionForDialog.collectAsState()
    val savedDurationForDialog by viewModel.savedDurationForDialog.collectAsState()
    val context = LocalContext.current
    // Null when the context is not an Activity; the orientation effect and the keep-screen-on
    // effects then do nothing.
    val activity = context as? Activity
    val isLiveTv = contentType == com.example.youdex.data.model.ContentType.LIVE_TV
    val epgByChannel by playlistViewModel.epgByChannel.collectAsState()
    val isLocalAudio = remember(videoUrl) {
        val u = videoUrl.lowercase()
        u.startsWith("content://") || u.startsWith("file://") ||
                u.endsWith(".mp3") || u.endsWith(".m4a") || u.endsWith(".aac") ||
                u.endsWith(".wav") || u.endsWith(".ogg") || u.endsWith(".flac")
    }

    //  FORÇAR ORIENTAÇÃO RETRATO (liberar ao sair)
    DisposableEffect(forcePortrait) {
        // The orientation is written only when it is not already portrait. On dispose it is set to
        // UNSPECIFIED rather than to whatever it was before.
        if (forcePortrait && activity != null && activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        onDispose {
            if (forcePortrait && activity != null) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    // Áudio local: pausar ao sair
    DisposableEffect(isLocalAudio) {
        // Keyed on isLocalAudio, so this dispose also runs when the URL switches between a local
        // and a remote source, pausing only if the old value was local.
        onDispose {
            if (isLocalAudio) {
                viewModel.pause()
            }
        }
    }

    // Estados
    var showSpeedMenu by remember { mutableStateOf(false) }
    var showEpgDialog by remember { mutableStateOf(false) }
    // Recomputed when the EPG map flow emits or the channel id or title change, and empty for
    // anything that is not live TV with a contentId. It keeps the programmes airing now, or, if
    // none are, the first ten sorted by start time.
    val liveEpg = remember(epgByChannel, contentId, title) {
        if (!isLiveTv || contentId.isNullOrEmpty()) emptyList()
        else {
            val list = playlistViewModel.getEpgForChannel(contentId, title)
            if (list.isEmpty()) emptyList() else {
                try {
                    // The clock is read once per recompute, so "now" does not move while the keys
                    // stay the same; a programme that ends is still listed until the EPG flow
                    // emits again.
                    val now = System.currentTimeMillis()
                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                    // Unparsable starts map to Long.MAX_VALUE, so in the sorted fallback they end
                    // up after every entry whose start parses.
                    fun parseTime(s: String) = try { sdf.parse(s)?.time ?: Long.MAX_VALUE } catch (e: Exception) { Long.MAX_VALUE }
                    compareBy<XtreamEpgEntry> { parseTime(it.start) }.let { comp ->
                        val current = list.filter { entry ->
                            try {
                                // An entry whose start or end fails to parse is left out of the
                                // current list instead of failing the whole filter. For example,
                                // with start 20:00 and end 21:00 on today's date, an entry passes
                                // at 20:30, and at exactly 21:00 as well, because both bounds are
                                // inclusive.
                                val start = sdf.parse(entry.start)?.time ?: return@filter false
                                val end = sdf.parse(entry.end)?.time ?: return@filter false
                                now >= start && now <= end
                            } catch (e: Exception) { false }
                        }.sortedWith(comp)
                        // Example: if no entry covers the current time, the whole list is sorted
                        // by start and cut to ten; any exception in this block falls back to the
                        // first ten entries unsorted.
                        if (current.isNotEmpty()) current else list.sortedWith(comp).take(10)
                    }
                } catch (e: Exception) { list.take(10) }
            }
        }
    }
    
    // Controle de visibilidade dos controles baseado em interação
    var showControls by remember { mutableStateOf(true) }
    // Holds the pending hide timer so that each new interaction can cancel it before starting a
    // fresh one.
    var hideControlsJob by remember { mutableStateOf<Job?>(null) }
    //  MODO FIT (Original) / ZOOM (Preencher) - resizeMode do PlayerView
    var resizeMode by remember { mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    // Scope tied to this composition, so a pending hide job is cancelled when the screen leaves.
    val coroutineScope = rememberCoroutineScope()
    
    //  FocusRequester para controlar o foco do player
    val focusRequester = remember { FocusRequester() }
    
    //  Função para agendar esconder controles após 5 segundos
    fun scheduleHideControls() {
        // Cancelling first keeps at most one timer alive, and each call restarts the full five
        // seconds. For example, a key press at 3 s into a timer pushes hiding to 8 s after the
        // first call.
        hideControlsJob?.cancel()
        hideControlsJob = coroutineScope.launch {
            kotlinx.coroutines.delay(5000) // 5 segundos
            showControls = false
        }
    }
    
    // Solicitar foco quando o player é exibido
    LaunchedEffect(Unit) {
        // Runs after the first composition, when focusRequester is already attached to the root
        // Box, so D-pad keys reach its onPreviewKeyEvent without the user selecting anything
        // first.
        focusRequester.requestFocus()
        // Inicia temporizador para esconder controles
        scheduleHideControls()
    }
    
    //  Resetar temporizador sempre que o título mudar (novo áudio ou vídeo)
    LaunchedEffect(title) {
        // Also runs on first composition together with the Unit effect above; the second
        // scheduleHideControls call cancels the first job, so only one timer remains.
        showControls = true
        scheduleHideControls()
    }
    
    android.util.Log.d("PlayerScreen", "🎵 PlayerScreen: title='$title', isRadio=$isRadio")
    
    // Carregar preferências de visualização
    val visualizationPreferences = remember { VisualizationPreferences(context) }
    // Seeded from preferences at first composition and then refreshed by the polling loop below,
    // so a change made in settings shows up within about a second.
    var visualizationType by remember { 
        mutableStateOf(visualizationPreferences.getVisualizationType()) 
    }
    
    // Atualizar tipo de visualização periodicamente (para pegar mudanças nas configurações)
    LaunchedEffect(Unit) {
        // Carregar imediatamente
        visualizationType = visualizationPreferences.getVisualizationType()
        
        // Verificar mudanças a cada segundo
        while (true) {
            // The loop never exits on its own and ends only when LaunchedEffect cancels it as the
            // screen leaves composition. State is written only when the type actually differs, to
            // avoid needless recompositions.
            kotlinx.coroutines.delay(1000)
            val newType = visualizationPreferences.getVisualizationType()
            if (newType != visualizationType) {
                visualizationType = newType
                android.util.Log.d("PlayerScreen", "📻 Tipo de visualização atualizado: $newType")
            }
        }
    }
    
    // Iniciar reprodução quando a URL mudar (se o player estiver pronto)
    LaunchedEffect(videoUrl) {
        // Keyed only on videoUrl, so playback starts here only if the player already reports
        // initialized when this effect runs for that URL.
        if (isInitialized) {
            // Para séries, passar seriesId, season e episode para a função play
            viewModel.play(
                url = videoUrl,
                title = title,
                contentId = contentId,
                contentType = contentType,
                episodeId = episodeId,
                season = season,
                episode = episode,
                seriesId = seriesId
            )
        }
    }
    
    //  Controlar FLAG_KEEP_SCREEN_ON baseado no estado de reprodução
    // Remove a flag quando pausado e adiciona quando tocando
    LaunchedEffect(isPlaying) {
        // Follows isPlaying both ways: the flag is added while playing and cleared while paused,
        // so the device may sleep on a paused video.
        val window = (context as? Activity)?.window
        if (window != null) {
            if (isPlaying) {
                // Está tocando → manter tela ativa
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                android.util.Log.d("PlayerScreen", "✅ Tela mantida ativa durante reprodução")
            } else {
                // Está pausado → remover flag para permitir que tela desligue
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                android.util.Log.d("PlayerScreen", "🔌 Flag de tela ativa removida (pausado)")
            }
        }
    }
    
    //  Limpar flag quando a tela for destruída
    DisposableEffect(Unit) {
        // Covers the case where playback is already running on entry, before the isPlaying effect
        // has run.
        val window = (context as? Activity)?.window
        // Adicionar flag inicial se já estiver tocando
        if (isPlaying) {
            window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        
        // Leaving the screen always stops the view model's player and clears the keep-awake flag,
        // whatever the content type.
        onDispose {
            // Limpar TUDO ao sair da tela
            viewModel.stop()
            window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            android.util.Log.d("PlayerScreen", "🔌 Flag de tela ativa removida (destroy)")
        }
    }
    
    // Diálogo de retomada de reprodução
    if (showResumeDialog) {
        // Minutes are not split into hours. For example, a saved position of 3,725,000 ms gives
        // 3725 s, so 62 minutes and 5 seconds, shown as "62:05".
        val savedMinutes = (savedPositionForDialog / 1000 / 60).toInt()
        val savedSeconds = ((savedPositionForDialog / 1000) % 60).toInt()
        val totalMinutes = (savedDurationForDialog / 1000 / 60).toInt()
        val totalSeconds = ((savedDurationForDialog / 1000) % 60).toInt()
        
        // Dismissing by tapping outside or pressing back calls comecarDoInicio, the same as the
        // dismiss button; only the confirm button calls continuarDeOndeParou.
        AlertDialog(
            onDismissRequest = {
                viewModel.comecarDoInicio()
            },
            title = {
                Text(
                    text = "Continuar assistindo?",
                    color = YouDexWhite
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Você parou em:",
                        color = YouDexWhite.copy(alpha = 0.8f),
                        fontSize = 14.sp
                    )
                    Text(
                        text = String.format("%02d:%02d de %02d:%02d", savedMinutes, savedSeconds, totalMinutes, totalSeconds),
                        color = YouDexWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Deseja continuar?",
                        color = YouDexWhite.copy(alpha = 0.8f),
                        fontSize = 14.sp
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.continuarDeOndeParou()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = YouDexRed
                    )
                ) {
                    Text("Continuar")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        viewModel.comecarDoInicio()
                    }
                ) {
                    Text("Começar do início")
                }
            },
            containerColor = YouDexDarkSurface,
            titleContentColor = YouDexWhite,
            textContentColor = YouDexWhite
        )
    }
    
    // The root is both focusable and clickable, so remote keys and screen taps land here even when
    // the overlays are hidden.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { keyEvent: KeyEvent ->
                if (keyEvent.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                // Only key-up events are handled; key-down returns false and passes on. Each
                // handled key shows the controls, restarts the hide timer, and returns true so the
                // event is consumed.
                when (keyEvent.key) {
                    Key.DirectionLeft -> {
                        showControls = true
                        scheduleHideControls()
                        viewModel.seekBackward()
                        true
                    }
                    Key.DirectionRight -> {
                        showControls = true
                        scheduleHideControls()
                        viewModel.seekForward()
                        true
                    }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.Spacebar -> {
                        showControls = true
                        scheduleHideControls()
                        // isPlaying is the value from the latest composition, so a second press
                        // before the flow emits toggles from the same stale state.
                        if (isPlaying) viewModel.pause() else viewModel.resume()
                        true
                    }
                    else -> false
                }
            }
            .clickable {
                // A tap flips visibility; when hiding, the pending job is cancelled so that it
                // does not fire later after the user shows the controls again.
                showControls = !showControls
                if (showControls) {
                    scheduleHideControls()
                } else {
                    hideControlsJob?.cancel()
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Logs on every recomposition of the Box content, which happens at least whenever any
        // collected flow emits.
        android.util.Log.d(
            "PlayerScreen",
            "🔍 Estado: isPlayerInitialized=$isInitialized, player=${exoPlayer != null}, isRadio=$isRadio, visualizationType=$visualizationType, isPlaying=$isPlaying"
        )
        // Player ou animação de visualização
        val showVisualization = isRadio && visualizationType != AudioVisualizationType.NONE
        
        // Radio with a visualization type other than NONE takes this branch; radio with NONE falls
        // through to the normal PlayerView branch below, without bottom controls.
        if (showVisualization) {
            //  MODO RÁDIO: Mostrar visualização mesmo com buffering
            android.util.Log.d("PlayerScreen", "✅ Modo rádio - Mostrando visualização: $visualizationType")
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Fundo preto
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                )
                
                // Player real (mas INVISÍVEL - apenas audio) - sempre renderizado quando pronto
                if (isInitialized && exoPlayer != null) {
                    // Visualização de áudio
                    AudioVisualizer(
                        player = exoPlayer,
                        visualizationType = visualizationType,
                        modifier = Modifier.fillMaxSize(),
                        primaryColor = YouDexBlue,
                        secondaryColor = YouDexPurple
                    )
                    
                    // PlayerView INVISÍVEL (useController = false, apenas audio)
                    AndroidView(
                        factory = { ctx ->
                            PlayerView(ctx).apply {
                                // The PlayerView is still bound to the player in this branch even
                                // though it is never shown.
                                player = exoPlayer
                                layoutParams = android.widget.FrameLayout.LayoutParams(
                                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                                )
                                // The PlayerView's own controller is off here and in the video
                                // branch; all controls come from the Compose overlays.
                                useController = false
                                //  Mantém o player "ligado" mas visualmente invisível
                                visibility = android.view.View.GONE
                            }
                        },
                        update = { view ->
                            view.player = exoPlayer
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // Apenas mostrar loading enquanto não inicializou
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(48.dp),
                                color = YouDexWhite
                            )
                            Text(
                                text = "Carregando rádio...",
                                color = YouDexWhite,
                                fontSize = 16.sp
                            )
                        }
                    }
                }
            }
        } else {
            //  MODO VÍDEO ou RÁDIO SEM VISUALIZAÇÃO
            if (isInitialized && exoPlayer != null) {
                android.util.Log.d("PlayerScreen", "📺 Modo vídeo normal (não rádio)")
                // The factory runs once per AndroidView instance, while update runs on each
                // recomposition, which is how later changes to resizeMode reach the view.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            player = exoPlayer
                            layoutParams = android.widget.FrameLayout.LayoutParams(
                                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                            )
                            useController = false
                            //  Modo inicial conforme estado
                            this.resizeMode = resizeMode
                        }
                    },
                    update = { view ->
                        // Atualizar o player se mudar
                        if (view.player != exoPlayer) {
                            // Rebinds only when the instance differs, so a rebind does not happen
                            // on every recomposition.
                            android.util.Log.d("PlayerScreen", "🔄 Atualizando player no PlayerView")
                            view.player = exoPlayer
                        }
                        //  Atualizar resizeMode conforme estado
                        if (view.resizeMode != resizeMode) {
                            // Written only on change. Changes come from the Fit and Zoom callbacks
                            // passed to the bottom overlay.
                            view.resizeMode = resizeMode
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // Loading inicial
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Shown for video and for radio without a visualization until
                    // isPlayerInitialized becomes true.
                    CircularProgressIndicator(
                        color = YouDexWhite
                    )
                }
            }
        }
        
        // Botão de voltar e informações no topo
        AnimatedVisibility(
            visible = showControls,
            enter = fadeIn() + slideInVertically(initialOffsetY = { -it }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { -it })
        ) {
            // The gradient fades from 80% black at the top to transparent, so the back button and
            // title stay readable over bright video.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.8f),
                                Color.Transparent
                            )
                        )
                    )
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Linha com botão voltar e título, alinhados na esquerda
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start // Alinha tudo na esquerda
                ) {
                    // Botão voltar
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier
                            .size(48.dp)
                            .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                    ) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Voltar",
                            tint = YouDexWhite,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                    
                    // Título na mesma linha, depois do botão voltar
                    if (title.isNotEmpty()) {
                        // weight(1f) takes the width left after the 48 dp button, and maxLines = 1
                        // cuts a long title to a single line.
                        Text(
                            text = title,
                            color = YouDexWhite,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 16.dp),
                            maxLines = 1
                        )
                    }
                }
                
                // Mensagem de erro (se houver)
                if (errorMessage != null) {
                    // Sits inside the AnimatedVisibility, so an error message is visible only
                    // while the controls are shown.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Text(
                            text = errorMessage ?: "",
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.onError
                        )
                    }
                }
            }
        }
        
        // Controles de reprodução na parte inferior (apenas fora do modo rádio, com o player pronto)
        if (!isRadio && isInitialized) {
            // Slides in from its own height below the screen, mirroring the top bar, and shares
            // the same showControls flag and hide timer.
            AnimatedVisibility(
                visible = showControls,
                enter = fadeIn() + slideInVertically(initialOffsetY = { it }),
                exit = fadeOut() + slideOutVertically(targetOffsetY = { it })
            ) {
                // Seek and speed actions go straight to the view model, while the speed menu, EPG
                // dialog and resize mode are local state of this screen. The resize callbacks only
                // change resizeMode, which the PlayerView update block then applies.
                PlayerControlsOverlay(
                    isPlaying = isPlaying,
                    currentPosition = currentPosition,
                    duration = duration,
                    playbackSpeed = playbackSpeed,
                    onPlayPause = {
                        if (isPlaying) {
                            viewModel.pause()
                        } else {
                            viewModel.resume()
                        }
                    },
                    onSeekBackward = {
                        viewModel.seekBackward()
                    },
                    onSeekForward = {
                        viewModel.seekForward()
                    },
                    onSeekTo = { position ->
                        viewModel.seekTo(position)
                    },
                    onSeekFinished = {
                        // Retomar reprodução após soltar o slider (se estava tocando antes)
                        viewModel.resumeAfterSeek()
                    },
                    onSpeedChange = { speed ->
                        viewModel.setPlaybackSpeed(speed)
                    },
                    showSpeedMenu = showSpeedMenu,
                    onShowSpeedMenu = { showSpeedMenu = !showSpeedMenu },
                    showEpgOption = isLiveTv,
                    onOpenEpg = { showEpgDialog = true },
                    // Controles de redimensionamento de vídeo (apenas para vídeos não-rádio)
                    currentResizeMode = resizeMode,
                    onSetResizeModeFit = { resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT },
                    onSetResizeModeZoom = { resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }

    // Shown only for live TV; the check on isLiveTv keeps the dialog away even if showEpgDialog
    // was set for other content.
    if (showEpgDialog && isLiveTv) {
        Dialog(onDismissRequest = { showEpgDialog = false }) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color.Black.copy(alpha = 0.95f)
                )
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = title, color = YouDexWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // An empty liveEpg leaves the dialog with only the title. Start times are
                    // printed as the raw EPG strings.
                    liveEpg.forEach { item ->
                        Text(text = "${item.start} ${item.title}", color = YouDexWhite, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

/**
 * Bottom control bar. For VOD it shows times, a seek bar, a menu for speed and fit or fill, plus
 * rewind, play and forward. For live TV, the time row, seek bar and rewind and forward buttons are
 * dropped, and an EPG button takes the menu's place. All actions go through the callbacks; the
 * only state it reads is its parameters.
 */
@Composable
private fun PlayerControlsBar(
    isPlaying: Boolean,
    currentPosition: Long,
    duration: Long,
    playbackSpeed: Float,
    onPlayPause: () -> Unit,
    onRewind: () -> Unit,
    onForward: () -> Unit,
    onSeek: (Long) -> Unit,
    onSeekEnd: () -> Unit,
    onSpeedChange: (Float) -> Unit,
    showSpeedMenu: Boolean,
    onToggleSpeedMenu: () -> Unit,
    isLiveTv: Boolean,
    onShowEpg: () -> Unit,
    resizeMode: Int,
    onResizeFit: () -> Unit,
    onResizeFill: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.8f)
                    )
                )
            )
            .padding(16.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Informações de tempo (apenas para VOD)
            if (!isLiveTv && duration > 0) {
                // Hidden while duration is not known yet (zero or negative), so no "00:00" total
                // is shown before the media reports its length.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = formatTime(currentPosition),
                        color = YouDexWhite,
                        fontSize = 14.sp
                    )
                    Text(
                        text = formatTime(duration),
                        color = YouDexWhite,
                        fontSize = 14.sp
                    )
                }
            }
            
            // Barra de progresso (apenas para VOD)
            if (!isLiveTv) {
                // Shown even while duration is zero, but VodProgressBar disables the slider in
                // that case.
                VodProgressBar(
                    currentPosition = currentPosition,
                    duration = duration,
                    onSeek = onSeek,
                    onSeekEnd = onSeekEnd,
                    modifier = Modifier.fillMaxWidth(),
                    focusable = false // Barra não deve receber foco
                )
            }
            
            // Controles principais: Menu (velocidade/resize), Rewind, Play/Pause, Forward
            Box(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Botão Menu à esquerda (menu dropdown)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.align(Alignment.CenterStart),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Live TV gets the EPG button in this slot instead, because speed and resize
                    // are only offered for VOD.
                    if (!isLiveTv) {
                        Box {
                            Surface(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(20.dp))
                                    .size(40.dp)
                                    .clickable { onToggleSpeedMenu() },
                                color = YouDexWhite.copy(alpha = 0.2f)
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Text(
                                        text = "⋮",
                                        color = YouDexWhite,
                                        fontSize = 20.sp
                                    )
                                }
                            }
                            
                            // Menu dropdown com controles de velocidade e tamanho
                            if (showSpeedMenu) {
                                // Drawn inside the same Box as the menu button and pushed 48 dp
                                // down, just under the 40 dp button, instead of in a popup.
                                Card(
                                    modifier = Modifier
                                        .offset(y = 48.dp)
                                        .padding(8.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = YouDexDarkSurface
                                    )
                                ) {
                                    Column(
                                        modifier = Modifier.padding(8.dp),
                                        verticalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        // Seção de Velocidade
                                        Text(
                                            text = "Velocidade",
                                            color = YouDexWhite,
                                            fontSize = 14.sp,
                                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                            modifier = Modifier.padding(start = 8.dp, top = 8.dp, bottom = 4.dp)
                                        )
                                        // The highlight compares floats for exact equality, so a
                                        // playbackSpeed that is not exactly one of these values
                                        // leaves every entry white.
                                        val speeds = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
                                        speeds.forEach { speed ->
                                            Text(
                                                text = "${speed}x",
                                                color = if (speed == playbackSpeed) YouDexRed else YouDexWhite,
                                                fontSize = 14.sp,
                                                modifier = Modifier
                                                    .clickable {
                                                        // Picking an entry applies it and then toggles the
                                                        // menu, which closes it because the menu is open
                                                        // whenever this is clickable.
                                                        onSpeedChange(speed)
                                                        onToggleSpeedMenu()
                                                    }
                                                    .padding(horizontal = 16.dp, vertical = 8.dp)
                                            )
                                        }
                                        
                                        // Separador
                                        androidx.compose.material3.HorizontalDivider(
                                            modifier = Modifier.padding(vertical = 8.dp),
                                            color = YouDexWhite.copy(alpha = 0.2f)
                                        )
                                        
                                        // Seção de Resize
                                        Text(
                                            text = "Tamanho do Vídeo",
                                            color = YouDexWhite,
                                            fontSize = 14.sp,
                                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                            modifier = Modifier.padding(start = 8.dp, bottom = 4.dp)
                                        )
                                        // Fit and Zoom are shown as "Original" and "Preencher";
                                        // the entry matching resizeMode is highlighted in red.
                                        Text(
                                            text = "Original",
                                            color = if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) YouDexRed else YouDexWhite,
                                            fontSize = 14.sp,
                                            modifier = Modifier
                                                .clickable {
                                                    onResizeFit()
                                                    onToggleSpeedMenu()
                                                }
                                                .padding(horizontal = 16.dp, vertical = 8.dp)
                                        )
                                        Text(
                                            text = "Preencher",
                                            color = if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) YouDexRed else YouDexWhite,
                                            fontSize = 14.sp,
                                            modifier = Modifier
                                                .clickable {
                                                    onResizeFill()
                                                    onToggleSpeedMenu()
                                                }
                                                .padding(horizontal = 16.dp, vertical = 8.dp)
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // Botão EPG para TV ao vivo
                        Surface(
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .size(40.dp)
                                .clickable { onShowEpg() },
                            color = YouDexWhite.copy(alpha = 0.2f)
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(
                                    text = "EPG",
                                    color = YouDexWhite,
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }
                }
                
                // Controles centrais
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    // Rewind and forward appear only for VOD; live TV keeps play and pause alone
                    // in the centre row.
                    if (!isLiveTv) {
                        // Botão voltar 10s
                        IconButton(
                            onClick = onRewind,
                            modifier = Modifier
                                .size(56.dp)
                                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                        ) {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowLeft,
                                contentDescription = "Voltar 10s",
                                tint = YouDexWhite,
                                modifier = Modifier.size(32.dp)
                            )
                        }
                    }
                    
                    // Botão play/pause (maior)
                    IconButton(
                        onClick = onPlayPause,
                        modifier = Modifier
                            .size(72.dp)
                            .background(YouDexRed.copy(alpha = 0.8f), CircleShape)
                    ) {
                        // The icon and description follow isPlaying, so they show the action a
                        // press will do.
                        Icon(
                            imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = if (isPlaying) "Pausar" else "Reproduzir",
                            tint = YouDexWhite,
                            modifier = Modifier.size(40.dp)
                        )
                    }
                    
                    if (!isLiveTv) {
                        // Botão avançar 10s
                        IconButton(
                            onClick = onForward,
                            modifier = Modifier
                                .size(56.dp)
                                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                        ) {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowRight,
                                contentDescription = "Avançar 10s",
                                tint = YouDexWhite,
                                modifier = Modifier.size(32.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Seek bar that only seeks on release. While a drag is in progress the thumb follows dragPosition
 * and ignores incoming positions. onSeek is called once when the drag ends or on a tap, followed
 * by onSeekEnd.
 */
@Composable
private fun VodProgressBar(
    currentPosition: Long,
    duration: Long,
    onSeek: (Long) -> Unit,
    onSeekEnd: () -> Unit,
    modifier: Modifier = Modifier,
    focusable: Boolean = true
) {
    // isDragging chooses whether the thumb shows the local drag value or the player position.
    var isDragging by remember { mutableStateOf(false) }
    // Holds the thumb position in milliseconds during a drag, as a Float on the same scale as the
    // slider's value range.
    var dragPosition by remember { mutableFloatStateOf(0f) }
    // Keep slider initialized to current position, not full duration
    val currentValue = currentPosition.toFloat().coerceAtMost(duration.toFloat()).coerceAtLeast(0f)
    // Already resolves the drag case, so the value passed to Slider below is the same either way.
    val sliderValue = if (isDragging) dragPosition else currentValue
    
    Box(
        modifier = modifier,
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        // The value range never collapses: with a duration of 0 it becomes 0..1, and the slider is
        // disabled while duration is not positive.
        Slider(
            value = if (isDragging) dragPosition else sliderValue,
            onValueChange = { newValue ->
                // Start drag mode if not already
                if (!isDragging) {
                    // The first change of a drag turns drag mode on, so later player position
                    // updates no longer move the thumb.
                    isDragging = true
                    dragPosition = newValue
                } else {
                    // Just update position, don't seek yet
                    dragPosition = newValue
                }
            },
            valueRange = 0f..duration.toFloat().coerceAtLeast(1f),
            // Don't seek until user releases control or taps
            enabled = duration > 0,
            colors = SliderDefaults.colors(
                thumbColor = YouDexRed,
                activeTrackColor = YouDexRed,
                inactiveTrackColor = Color.White.copy(alpha = 0.3f)
            ),
            modifier = Modifier
                .then(
                    if (focusable) Modifier
                    else Modifier
                )
                .pointerInput(Unit) {
                    // This allows the slider to receive pointer/mouse events for clicks
                    detectTapGestures {}
                }
                .pointerInput(duration) {
                    // Track when drag ends (user releases mouse/touch)
                    detectDragGestures(
                        onDragStart = {},
                        onDrag = { change, _ ->
                            // Drag is handled by onValueChange, just consume event
                            change.consume()
                        },
                        onDragEnd = {
                            // Apply seek only when user stops dragging
                            if (isDragging) {
                                // isDragging and dragPosition are read through their states, so
                                // the running detector sees their latest values. The result is
                                // clamped into [0, duration] before seeking.
                                val newPosition = dragPosition.toLong().coerceIn(0, duration)
                                // Example: a drag released at 600,500.7 becomes 600,500 and is
                                // clamped to a duration of 600,000 before seeking.
                                onSeek(newPosition)
                                // Reset after a short delay to ensure one clean update
                                kotlinx.coroutines.GlobalScope.launch {
                                    // For 150 ms after the seek the thumb stays at the released
                                    // position instead of the older player position, and only then
                                    // does onSeekEnd run. A cancelled drag skips the seek and
                                    // resets at once.
                                    kotlinx.coroutines.delay(150)
                                    isDragging = false
                                    onSeekEnd()
                                }
                            }
                        },
                        onDragCancel = {
                            isDragging = false
                            onSeekEnd()
                        }
                    )
                }
                // Taps get their own detector: the drag detector above never returns.
                .pointerInput(duration) {
                    // Keyed on duration, so the detector restarts with the new length. Example:
                    // width 400 px, tap at x = 100, duration 600,000 ms gives a ratio of 0.25 and
                    // a seek to 150,000, followed straight away by onSeekEnd.
                    detectTapGestures(
                        onTap = { offset ->
                            // Single tap: immediately seek to tapped position
                            // Map tap to duration domain and apply once
                            val totalDuration = duration.toFloat().coerceAtLeast(1f)
                            val tapRatio = (offset.x / size.width).coerceIn(0f, 1f)
                            val newPositionFloat = tapRatio * totalDuration
                            val newPosition = newPositionFloat.toLong().coerceIn(0, duration)
                            onSeek(newPosition)
                            onSeekEnd()
                        }
                    )
                }
        )
    }
}

/**
 * Turns milliseconds into whole seconds, dropping the fraction, then splits them into hours,
 * minutes and seconds.
 */
private fun formatTime(millis: Long): String {
    val totalSeconds = millis / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    
    // Hours are shown only when there is at least one. For example, 3,725,000 ms gives "01:02:05",
    // while 125,000 ms gives "02:05".
    return if (hours > 0) {
        String.format("%02d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}

package com.example.youdex.ui.viewmodel

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.PlaybackFormat
import com.example.youdex.data.repository.PlayerPreferences
import com.example.youdex.data.repository.WatchHistoryRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Owns one ExoPlayer for the lifetime of the view model. It also tracks resume and auto-play state
 * and writes watch progress every 5 s, on pause, on seek, on stop and when cleared.
 */
class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    
    private var exoPlayer: ExoPlayer? = null
    private val preferences = PlayerPreferences(application)
    private val watchHistoryRepository = WatchHistoryRepository(application)
    
    private val _isPlayerInitialized = MutableStateFlow(false)
    val isPlayerInitialized: StateFlow<Boolean> = _isPlayerInitialized
    
    /**
     * The format starts from the saved preference, so the first play uses it without an explicit
     * call.
     */
    private val _currentFormat = MutableStateFlow(preferences.getPlaybackFormat())
    val currentFormat: StateFlow<PlaybackFormat> = _currentFormat
    
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying
    
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    private var lastRequestedUrl: String? = null
    private var lastRequestedTitle: String = ""
    private var lastRequestedContentId: String? = null
    private var lastRequestedContentType: ContentType = ContentType.MOVIE
    private var lastRequestedEpisodeId: String? = null
    private var lastRequestedSeason: Int? = null
    private var lastRequestedEpisode: Int? = null
    private var lastRequestedSeriesId: String? = null
    private var triedMacFallback = false
    
    private var currentContentId: String? = null
    private var currentTitle: String = ""
    private var currentContentType: ContentType? = null
    private var currentEpisodeId: String? = null
    private var currentSeason: Int? = null
    private var currentEpisode: Int? = null
    private var currentSeriesId: String? = null
    private var savePositionJob: Job? = null
    private var isPlayerReadyForSeek = false
    private var shouldAutoPlayAfterSeek = true
    private var wasPlayingBeforeDrag = false
    private var shouldResumeAfterSeek = false
    private var pendingSeekPosition: Long? = null // Posição para fazer seek quando o player ficar pronto
    
    private val _showResumeDialog = MutableStateFlow<Boolean>(false)
    val showResumeDialog: StateFlow<Boolean> = _showResumeDialog
    
    private val _savedPositionForDialog = MutableStateFlow<Long>(0L)
    val savedPositionForDialog: StateFlow<Long> = _savedPositionForDialog
    
    private val _savedDurationForDialog = MutableStateFlow<Long>(0L)
    val savedDurationForDialog: StateFlow<Long> = _savedDurationForDialog
    
    // Estados de progresso e velocidade
    private val _currentPosition = MutableStateFlow<Long>(0L)
    val currentPosition: StateFlow<Long> = _currentPosition
    
    private val _duration = MutableStateFlow<Long>(0L)
    val duration: StateFlow<Long> = _duration
    
    private val _playbackSpeed = MutableStateFlow<Float>(1.0f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed
    
    init {
        initializePlayer()
    }
    
    fun initializePlayer() {
        // Only one player is created. Repeated calls keep the existing instance, and
        // _isPlayerInitialized becomes true only after the listener is attached.
        if (exoPlayer == null) {
            // Cross-protocol redirects are enabled so redirects between http and https are
            // followed. By default the HTTP source does not follow them.
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Android) YouDex/1.0")
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(
                    mapOf(
                        "Accept" to "*/*",
                    )
                )
            val dataSourceFactory = DefaultDataSource.Factory(
                getApplication(),
                httpDataSourceFactory
            )
            
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

            exoPlayer = ExoPlayer.Builder(getApplication())
                .setMediaSourceFactory(mediaSourceFactory)
                .build()
                .apply {
                    addListener(object : Player.Listener {
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            // Playing starts the periodic save. Any transition to not playing
                            // stops it and saves once, which covers pause, buffering and end of
                            // playback.
                            _isPlaying.value = isPlaying
                            if (isPlaying) {
                                startSavingPosition()
                            } else {
                                stopSavingPosition()
                                // Salva quando pausa
                                salvarProgresso()
                            }
                        }
                        
                        override fun onPositionDiscontinuity(
                            oldPosition: Player.PositionInfo,
                            newPosition: Player.PositionInfo,
                            reason: Int
                        ) {
                            // Quando há mudança de posição (seek), salva a nova posição
                            saveCurrentPosition()
                            
                            // Se estava reproduzindo antes do seek, resetar a flag
                            if (shouldResumeAfterSeek) {
                                // shouldResumeAfterSeek is set only by continuarDeOndeParou. It is
                                // cleared on the first seek discontinuity, and play is forced
                                // there if the player is not already playing.
                                when (reason) {
                                    Player.DISCONTINUITY_REASON_SEEK,
                                    Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT -> {
                                        // A retomada será feita pelo onPlaybackStateChanged quando estiver pronto
                                        // Mas também podemos tentar aqui como fallback
                                        shouldResumeAfterSeek = false
                                        if (!isPlaying) {
                                            play()
                                            Log.d("PlayerViewModel", "▶️ Retomando reprodução após seek (onPositionDiscontinuity)")
                                        }
                                    }
                                }
                            }
                        }
                        
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            when (playbackState) {
                                Player.STATE_READY -> {
                                    // Player está pronto - atualiza duração
                                    val currentDuration = duration
                                    _duration.value = if (currentDuration > 0) currentDuration else 0L
                                    isPlayerReadyForSeek = true
                                    
                                    // Executar seek pendente se houver
                                    pendingSeekPosition?.let { position ->
                                        if (position > 0) {
                                            seekTo(position)
                                            _currentPosition.value = position
                                            playWhenReady = true
                                            play()
                                            Log.d("PlayerViewModel", "✅ Seek pendente executado no STATE_READY: ${position}ms")
                                        }
                                        pendingSeekPosition = null
                                    }
                                    
                                    // Iniciar reprodução automaticamente quando o vídeo está pronto
                                    // SEMPRE inicia reprodução automaticamente quando pronto (exceto se foi seek manual explícito ou se o diálogo de retomada espera a escolha)
                                    // Usar duration > 0 como indicador de que o vídeo está pronto para reprodução
                                    if (currentDuration > 0 && shouldAutoPlayAfterSeek) {
                                        // Delay maior para garantir que o player está totalmente pronto
                                        viewModelScope.launch {
                                            kotlinx.coroutines.delay(300)
                                            // Verificar novamente após o delay
                                            if (!isPlaying && this@apply.playbackState == Player.STATE_READY && !_showResumeDialog.value) {
                                                play()
                                                Log.d("PlayerViewModel", "▶️ Reprodução iniciada automaticamente no STATE_READY")
                                            }
                                        }
                                    }
                                    // Resetar flag após auto-play
                                    shouldAutoPlayAfterSeek = true
                                }
                                Player.STATE_ENDED -> {
                                    markAsCompleted()
                                }
                            }
                        }
                        
                        // The position is updated only while playing with a known duration. Seeks
                        // and saves update it separately.
                        override fun onEvents(player: Player, events: Player.Events) {
                            // Atualiza posição apenas se necessário (evita recomposições desnecessárias)
                            if (player.isPlaying && player.duration > 0) {
                                val newPosition = player.currentPosition
                                // Só atualiza se a posição mudou significativamente (mais de 500ms)
                                if (kotlin.math.abs(newPosition - _currentPosition.value) > 500) {
                                    _currentPosition.value = newPosition
                                }
                            }
                        }
                        
                        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                            // httpCode is null unless the cause is an HTTP response code error, so
                            // the non-HTTP branches never see a status code.
                            val httpCode = when (val cause = error.cause) {
                                is HttpDataSource.InvalidResponseCodeException -> cause.responseCode
                                else -> null
                            }

                            // Only a 401 triggers this retry, and only once per user request. The
                            // retry reuses the URL as first passed to play, with the mac parameter
                            // removed, together with all of its metadata. If removing the
                            // parameter leaves the URL unchanged or blank, the error falls through
                            // to the normal message.
                            if (httpCode == 401 && !triedMacFallback) {
                                val fallbackUrl = lastRequestedUrl?.let { removeMacParam(it) }
                                if (!fallbackUrl.isNullOrBlank() && fallbackUrl != lastRequestedUrl) {
                                    triedMacFallback = true
                                    Log.w(
                                        "PlayerViewModel",
                                        "⚠️ 401 no player. Tentando novamente sem mac."
                                    )
                                    play(
                                        url = fallbackUrl,
                                        title = lastRequestedTitle,
                                        contentId = lastRequestedContentId,
                                        contentType = lastRequestedContentType,
                                        episodeId = lastRequestedEpisodeId,
                                        season = lastRequestedSeason,
                                        episode = lastRequestedEpisode,
                                        seriesId = lastRequestedSeriesId,
                                        isFallback = true
                                    )
                                    // When a retry is started, errorMessage is left untouched and
                                    // nothing is logged as an error. The UI only sees an error if
                                    // the retry also fails.
                                    return
                                }
                            }

                            val errorMsg = when {
                                error.errorCode == androidx.media3.common.PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
                                    when (httpCode) {
                                        403 -> "Acesso negado (403): O servidor bloqueou o acesso. Verifique se o MAC address está autorizado no servidor."
                                        401 -> "Não autorizado (401): Verifique suas credenciais de acesso."
                                        404 -> "Stream não encontrado (404): O canal pode não estar mais disponível."
                                        else -> "Erro HTTP ${httpCode ?: "desconhecido"}: ${error.message ?: "Erro desconhecido"}"
                                    }
                                }
                                error.errorCode == androidx.media3.common.PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> {
                                    "Erro de conexão: Verifique sua conexão com a internet."
                                }
                                else -> {
                                    "Erro ao reproduzir: ${error.message ?: "Erro desconhecido"}"
                                }
                            }
                            
                            _errorMessage.value = errorMsg
                            
                            // Log detalhado para debug
                            android.util.Log.e("PlayerViewModel", "❌ ExoPlayer error:")
                            android.util.Log.e("PlayerViewModel", "  Código de erro: ${error.errorCode}")
                            android.util.Log.e("PlayerViewModel", "  HTTP Status Code: ${httpCode ?: "N/A"}")
                            android.util.Log.e("PlayerViewModel", "  Mensagem: ${error.message}")
                            if (error.cause != null) {
                                android.util.Log.e("PlayerViewModel", "  Causa: ${error.cause?.message}", error.cause)
                            }
                            error.printStackTrace()
                        }
                    })
                }
            _isPlayerInitialized.value = true
        }
    }
    
    fun getPlayer(): ExoPlayer? {
        return exoPlayer
    }
    
    /**
     * Converte URL para HLS (.m3u8) ou MPEG-TS (.ts) baseado no formato escolhido
     */
    private fun convertUrlToFormat(url: String, format: PlaybackFormat): String {
        val lowerUrl = url.lowercase()
        
        // Se é conteúdo local ou áudio, não converte (não pode passar parâmetros para URIs de conteúdo local)
        if (lowerUrl.startsWith("content://") || lowerUrl.startsWith("file://") ||
            lowerUrl.endsWith(".mp3") || lowerUrl.endsWith(".m4a") || 
            lowerUrl.endsWith(".aac") || lowerUrl.endsWith(".wav") ||
            lowerUrl.endsWith(".ogg") || lowerUrl.endsWith(".flac")) {
            return url
        }
        
        // Se já é uma URL HLS, não converte
        if (lowerUrl.contains(".m3u8")) {
            return url
        }
        
        // Se já é MPEG-TS, não converte
        if (lowerUrl.contains(".ts")) {
            return url
        }
        
        // Se já tem extensão de vídeo conhecida mas não é M3U, mantém
        if (lowerUrl.contains(".mkv") || lowerUrl.contains(".mp4") || 
            lowerUrl.contains(".avi") || lowerUrl.contains(".mov") ||
            lowerUrl.contains(".webm")) {
            return url
        }
        
        // Aplica conversão baseada no formato escolhido
        return when (format) {
            PlaybackFormat.HLS -> {
                // Se já não tem o formato m3u8, adiciona parâmetro
                if (!lowerUrl.contains(".m3u8") && !lowerUrl.contains("format=m3u8")) {
                    // Tenta adicionar parâmetro de formato HLS
                    if (url.contains("?")) {
                        url + "&format=m3u8"
                    } else {
                        url + "?format=m3u8"
                    }
                } else {
                    url
                }
            }
            PlaybackFormat.MPEG_TS -> {
                // Se já não tem o formato ts, adiciona parâmetro
                if (!lowerUrl.contains(".ts") && !lowerUrl.contains("format=ts")) {
                    // Tenta adicionar parâmetro de formato TS
                    if (url.contains("?")) {
                        url + "&format=ts"
                    } else {
                        url + "?format=ts"
                    }
                } else {
                    url
                }
            }
        }
    }
    
    fun play(
        url: String,
        title: String = "",
        contentId: String? = null,
        contentType: ContentType = ContentType.MOVIE,
        episodeId: String? = null,
        season: Int? = null,
        episode: Int? = null,
        seriesId: String? = null,
        isFallback: Boolean = false
    ) {
        val format = _currentFormat.value
        val finalUrl = convertUrlToFormat(url, format)

        // This stores the unconverted URL, so the 401 retry strips mac from the input and play
        // converts it again for the current format.
        lastRequestedUrl = url
        lastRequestedTitle = title
        lastRequestedContentId = contentId
        lastRequestedContentType = contentType
        lastRequestedEpisodeId = episodeId
        lastRequestedSeason = season
        lastRequestedEpisode = episode
        lastRequestedSeriesId = seriesId
        // The fallback call keeps triedMacFallback set, which stops a second 401 from looping. Any
        // new non-fallback play clears it.
        if (!isFallback) {
            triedMacFallback = false
        }
        
        currentTitle = title
        // Without an explicit contentId, the URL itself becomes the history key. Any stream can
        // then still save and find progress.
        currentContentId = contentId ?: url
        currentContentType = contentType
        currentEpisodeId = episodeId
        currentSeason = season
        currentEpisode = episode
        currentSeriesId = seriesId
        
        android.util.Log.d("PlayerViewModel", "▶️ Iniciando reprodução:")
        android.util.Log.d("PlayerViewModel", "  Título: $title")
        android.util.Log.d("PlayerViewModel", "  ContentID: $contentId")
        android.util.Log.d("PlayerViewModel", "  ContentType: $contentType")
        android.util.Log.d("PlayerViewModel", "  URL original: $url")
        android.util.Log.d("PlayerViewModel", "  Formato: $format")
        android.util.Log.d("PlayerViewModel", "  URL formatada: $finalUrl")
        
        // Loading happens in a coroutine on the main dispatcher. setMediaItem replaces whatever
        // was loaded, and the saved-progress check starts right after prepare.
        viewModelScope.launch {
            try {
                exoPlayer?.let { player ->
                    val mediaItem = MediaItem.fromUri(finalUrl)
                    player.setMediaItem(mediaItem)
                    // The ready flag stays false until STATE_READY or the progress check sees a
                    // duration, which blocks early seeks.
                    isPlayerReadyForSeek = false
                    // Prepara o player - a reprodução iniciará automaticamente quando estiver pronto (onPlaybackStateChanged)
                    player.prepare()
                    // An earlier error is cleared once the new item has been prepared without an
                    // exception.
                    _errorMessage.value = null
                    
                    android.util.Log.d("PlayerViewModel", "✅ Player preparado com sucesso")
                    
                    // Verifica progresso salvo e mostra diálogo se necessário
                    verificarProgressoSalvo()
                } ?: run {
                    android.util.Log.e("PlayerViewModel", "❌ ExoPlayer não está inicializado")
                    _errorMessage.value = "Player não está inicializado"
                }
            } catch (e: Exception) {
                android.util.Log.e("PlayerViewModel", "❌ Erro ao preparar vídeo", e)
                _errorMessage.value = "Erro ao preparar vídeo: ${e.message}"
                e.printStackTrace()
            }
        }
    }
    
    /**
     * Gera um ID único para o episódio baseado em série, temporada e episódio
     */
    private fun generateEpisodeId(seriesId: String?, season: Int?, episode: Int?): String? {
        if (seriesId == null || season == null || episode == null) {
            return null
        }
        val normalizedSeriesId = seriesId.lowercase()
            .replace(" ", "_")
            .replace(Regex("[^a-z0-9_]"), "")
        return "${normalizedSeriesId}_s${String.format("%02d", season)}e${String.format("%02d", episode)}"
    }
    
    /**
     * Obtém o ID único do episódio atual para salvar/restaurar progresso
     */
    private fun getCurrentEpisodeUniqueId(): String? {
        // Episodes use an explicit episodeId first and otherwise a generated series/season/episode
        // key. Series use the series ID. Everything else uses currentContentId.
        return when (currentContentType) {
            ContentType.EPISODE -> currentEpisodeId ?: generateEpisodeId(
                currentSeriesId,
                currentSeason,
                currentEpisode
            )
            ContentType.SERIES -> currentSeriesId
            else -> currentContentId
        }
    }
    
    fun salvarProgresso(episodioId: String? = null) {
        val player = exoPlayer ?: return
        
        // Usa o ID do episódio fornecido ou o atual
        val uniqueId = episodioId ?: getCurrentEpisodeUniqueId() ?: currentContentId ?: return
        val contentType = currentContentType ?: return
        
        val position = player.currentPosition
        val duration = player.duration
        
        // Para episódios, salva também o episodeId se disponível
        val saveEpisodeId = if (contentType == ContentType.EPISODE) {
            currentEpisodeId ?: uniqueId
        } else null
        
        android.util.Log.d("PlayerViewModel", "💾 Salvando progresso:")
        android.util.Log.d("PlayerViewModel", "  uniqueId: $uniqueId")
        android.util.Log.d("PlayerViewModel", "  contentId: $currentContentId")
        android.util.Log.d("PlayerViewModel", "  episodeId: $currentEpisodeId")
        android.util.Log.d("PlayerViewModel", "  position: ${position}ms")
        android.util.Log.d("PlayerViewModel", "  duration: ${duration}ms")
        
        // Só salva se há duração válida e posição válida
        if (duration > 0 && position >= 0) {
            // Atualiza os flows para a UI
            _currentPosition.value = position
            _duration.value = duration
            
            // NonCancellable: the save made in onCleared runs after viewModelScope is cancelled.
            viewModelScope.launch(NonCancellable) {
                // Salva com o ID principal
                watchHistoryRepository.saveWatchPosition(
                    contentId = uniqueId,
                    contentType = contentType,
                    title = currentTitle,
                    position = position,
                    duration = duration,
                    episodeId = saveEpisodeId,
                    season = currentSeason,
                    episode = currentEpisode,
                    seriesId = currentSeriesId
                )
                
                // Também salva com o ID antigo (backward compatibility)
                if (currentContentId != null && currentContentId != uniqueId) {
                    watchHistoryRepository.saveWatchPosition(
                        contentId = currentContentId!!,
                        contentType = contentType,
                        title = currentTitle,
                        position = position,
                        duration = duration,
                        episodeId = saveEpisodeId,
                        season = currentSeason,
                        episode = currentEpisode,
                        seriesId = currentSeriesId
                    )
                }
                
                android.util.Log.d("PlayerViewModel", "✅ Progresso salvo: $currentTitle - ${position}ms / ${duration}ms")
            }
        }
    }

    private fun removeMacParam(url: String): String {
        return url.replace(Regex("""(?<=[?&])mac=[^&]*&?"""), "")
            .replace("?&", "?")
            .trimEnd('?', '&')
    }
    
    fun verificarProgressoSalvo(episodioId: String? = null) {
        val player = exoPlayer ?: return
        
        // Usa o ID do episódio fornecido ou o atual
        val uniqueId = episodioId ?: getCurrentEpisodeUniqueId() ?: currentContentId ?: return
        
        android.util.Log.d("PlayerViewModel", "🔍 Verificando progresso salvo:")
        android.util.Log.d("PlayerViewModel", "  uniqueId: $uniqueId")
        android.util.Log.d("PlayerViewModel", "  currentContentId: $currentContentId")
        android.util.Log.d("PlayerViewModel", "  currentEpisodeId: $currentEpisodeId")
        android.util.Log.d("PlayerViewModel", "  contentType: $currentContentType")
        
        viewModelScope.launch {
            // Aguarda a duração estar disponível antes de verificar histórico
            var attempts = 0
            // The poll runs every 200 ms, so the limits are 60 × 200 ms = 12 s for movies, 40 ×
            // 200 ms = 8 s for episodes, and 20 × 200 ms = 4 s for anything else.
            val maxAttempts = when (currentContentType) {
                ContentType.MOVIE -> 60 // 60 tentativas = até 12 segundos
                ContentType.EPISODE -> 40 // 40 tentativas = até 8 segundos
                else -> 20
            }
            
            while (player.duration <= 0 && attempts < maxAttempts) {
                kotlinx.coroutines.delay(200)
                attempts++
            }
            
            // After the wait, continuarDeOndeParou may seek directly instead of scheduling a
            // pending seek. It still also requires STATE_READY.
            if (player.playbackState == Player.STATE_READY || player.duration > 0) {
                isPlayerReadyForSeek = true
            }
            
            // Busca progresso salvo - primeiro tenta com o ID único (e o episodeId com que foi salvo)
            val savedEpisodeId = if (currentContentType == ContentType.EPISODE) currentEpisodeId ?: uniqueId else null
            var watchHistory = watchHistoryRepository.getWatchHistory(uniqueId, savedEpisodeId)
            
            // Se não encontrou, tenta buscar por contentId original
            if (watchHistory == null && currentContentId != null) {
                watchHistory = watchHistoryRepository.getWatchHistory(currentContentId!!, currentEpisodeId)
                android.util.Log.d("PlayerViewModel", "  Tentativa 2: Buscando por contentId=$currentContentId, episodeId=$currentEpisodeId")
            }
            
            val savedPosition = watchHistory?.position ?: 0L
            var savedDuration = watchHistory?.duration ?: 0L
            
            // Prefere a duração do player quando disponível
            if (player.duration > 0) {
                savedDuration = player.duration
            }
            
            android.util.Log.d("PlayerViewModel", "  Posição salva encontrada: ${savedPosition}ms")
            android.util.Log.d("PlayerViewModel", "  Duração do vídeo: ${savedDuration}ms")
            
            // Mostra diálogo se houver progresso salvo válido e significativo (mais de 10 segundos)
            if (savedPosition > 10000L && savedDuration > 0 && savedPosition < savedDuration) {
                val remainingTime = savedDuration - savedPosition
                if (remainingTime > 10000L) {
                    // Mostra o diálogo de confirmação
                    _savedPositionForDialog.value = savedPosition
                    _savedDurationForDialog.value = savedDuration
                    _showResumeDialog.value = true
                    
                    android.util.Log.d("PlayerViewModel", "📋 Diálogo de confirmação será mostrado: ${savedPosition}ms de ${savedDuration}ms")
                } else {
                    // Muito próximo do final, começa do início
                    comecarDoInicio()
                }
            } else {
                // Não há progresso salvo significativo, começa do início
                comecarDoInicio()
            }
        }
    }
    
    /**
     * Inicia a reprodução do início
     */
    fun comecarDoInicio() {
        val player = exoPlayer ?: return
        _showResumeDialog.value = false
        player.seekTo(0L)
        _currentPosition.value = 0L
        player.play()
        android.util.Log.d("PlayerViewModel", "▶️ Iniciando do começo")
    }
    
    /**
     * Continua de onde parou baseado na posição salva
     */
    fun continuarDeOndeParou() {
        val player = exoPlayer ?: return
        val savedPosition = _savedPositionForDialog.value
        
        // With no saved position, for example when the dialog was never filled, this behaves like
        // starting from the beginning.
        if (savedPosition > 0) {
            _showResumeDialog.value = false
            
            // NÃO marca como "arrasto" - apenas fecha diálogo e vai para posição salva
            wasPlayingBeforeDrag = false // Não deve retomar pause de arrasto
            shouldAutoPlayAfterSeek = true // Permitir play automático
            // Together with playWhenReady, this flag makes the next seek discontinuity call play
            // if the player is still paused.
            shouldResumeAfterSeek = true // Marcar que deve retomar após seek
            
            // Garante que playWhenReady está como true para retomar automaticamente
            player.playWhenReady = true
            
            // Aguarda o player estar pronto antes de fazer seek
            if (!isPlayerReadyForSeek || player.playbackState != Player.STATE_READY) {
                pendingSeekPosition = savedPosition
                android.util.Log.d("PlayerViewModel", "⏳ Player ainda não está pronto, agendando seek: ${savedPosition}ms")
                return
            }
            
            // Faz seek para a posição salva
            player.seekTo(savedPosition)
            _currentPosition.value = savedPosition
            
            // Como wasPlayingBeforeDrag = false e shouldAutoPlayAfterSeek = true,
            // onPlaybackStateChanged vai tentar iniciar reprodução automaticamente quando o player estiver pronto
            // MAS vamos garantir também aqui chamando play explicitamente
            player.play()
            
            android.util.Log.d("PlayerViewModel", "✅ Continuando de onde parou: ${savedPosition}ms")
        } else {
            comecarDoInicio()
        }
    }
    
    /**
     * The returned value is read synchronously when the method is called. The seek itself happens
     * later in the launched coroutine, after up to 20 × 200 ms = 4 s of waiting for a duration.
     */
    @Deprecated("Use verificarProgressoSalvo() + continuarDeOndeParou() ou comecarDoInicio()")
    fun restaurarProgresso(episodioId: String? = null): Long {
        val player = exoPlayer ?: return 0L
        
        // Usa o ID do episódio fornecido ou o atual
        val uniqueId = episodioId ?: getCurrentEpisodeUniqueId() ?: currentContentId ?: return 0L
        
        android.util.Log.d("PlayerViewModel", "🔍 Tentando restaurar progresso:")
        android.util.Log.d("PlayerViewModel", "  uniqueId: $uniqueId")
        android.util.Log.d("PlayerViewModel", "  currentContentId: $currentContentId")
        android.util.Log.d("PlayerViewModel", "  currentEpisodeId: $currentEpisodeId")
        android.util.Log.d("PlayerViewModel", "  contentType: $currentContentType")
        
        viewModelScope.launch {
            // Aguarda o player estar pronto para seek (até 4 segundos)
            var attempts = 0
            val maxAttempts = 20
            
            while (player.duration <= 0 && attempts < maxAttempts) {
                kotlinx.coroutines.delay(200)
                attempts++
            }
            
            // Mesmo se não tiver duração, tenta restaurar se o player estiver pronto
            if (player.playbackState == Player.STATE_READY || player.duration > 0) {
                isPlayerReadyForSeek = true
            } else {
                android.util.Log.w("PlayerViewModel", "⚠️ Player não está pronto para restore após $maxAttempts tentativas")
                android.util.Log.w("PlayerViewModel", "  PlaybackState: ${player.playbackState}")
                android.util.Log.w("PlayerViewModel", "  Duration: ${player.duration}")
                isPlayerReadyForSeek = false
                // Tenta iniciar reprodução mesmo assim
                if (!player.isPlaying) {
                    player.play()
                    android.util.Log.d("PlayerViewModel", "▶️ Tentando iniciar reprodução mesmo sem restore")
                }
                // Não tenta restaurar
                return@launch
            }
            
            // Restaurar posição salva
            val savedPosition = watchHistoryRepository.getSavedPosition(uniqueId, null)
            
            // Se não encontrou com o uniqueId, tenta com o contentId original (backward compatibility)
            val finalPosition = if (savedPosition == 0L && currentContentId != null) {
                val fallbackPosition = watchHistoryRepository.getSavedPosition(currentContentId!!, currentEpisodeId)
                android.util.Log.d("PlayerViewModel", "  Tentativa 2: Buscando por contentId=$currentContentId, episodeId=$currentEpisodeId")
                fallbackPosition
            } else {
                savedPosition
            }
            
            val duration = player.duration
            
            android.util.Log.d("PlayerViewModel", "  Posição salva encontrada: ${finalPosition}ms")
            android.util.Log.d("PlayerViewModel", "  Duração do vídeo: ${duration}ms")
            
            if (finalPosition > 0 && duration > 0 && finalPosition < duration) {
                // Só restaura se houver mais de 10 segundos restantes (evita restaurar quando já terminou)
                val remainingTime = duration - finalPosition
                // Progress is restored only when more than 10 s remains. Otherwise playback
                // restarts at 0.
                if (remainingTime > 10000) {
                    player.seekTo(finalPosition)
                    _currentPosition.value = finalPosition
                    android.util.Log.d("PlayerViewModel", "✅ Progresso restaurado: ${finalPosition}ms de ${duration}ms (${String.format("%.1f", (finalPosition.toFloat() / duration * 100))}%)")
                } else {
                    // Muito próximo do final, começa do início
                    player.seekTo(0L)
                    _currentPosition.value = 0L
                    android.util.Log.d("PlayerViewModel", "▶️ Muito próximo do final, iniciando do começo")
                }
            } else {
                // Sem progresso válido, inicia do começo
                player.seekTo(0L)
                _currentPosition.value = 0L
                android.util.Log.d("PlayerViewModel", "▶️ Iniciando do começo (sem progresso salvo ou posição inválida)")
            }
            
            // Garante que o player está pronto para reproduzir
            if (!player.isPlaying) {
                player.play()
                android.util.Log.d("PlayerViewModel", "▶️ Reprodução iniciada automaticamente após restaurar progresso")
            }
        }
        
        var savedPos = watchHistoryRepository.getSavedPosition(uniqueId, null)
        if (savedPos <= 0L) {
            savedPos = watchHistoryRepository.getSavedPosition(currentContentId ?: "", currentEpisodeId)
        }
        return savedPos
    }
    
    /**
     * The previous job is cancelled first, so only one 5 s save loop ever runs.
     */
    private fun startSavingPosition() {
        stopSavingPosition()
        savePositionJob = viewModelScope.launch {
            while (true) {
                kotlinx.coroutines.delay(5000) // Salva a cada 5 segundos
                saveCurrentPosition()
            }
        }
    }
    
    private fun stopSavingPosition() {
        savePositionJob?.cancel()
        savePositionJob = null
    }
    
    private fun saveCurrentPosition() {
        salvarProgresso()
    }
    
    /**
     * The item is saved with position equal to duration, under currentContentId only and not the
     * unique episode ID. The duration comes from the last value pushed to the flow.
     */
    private fun markAsCompleted() {
        val contentId = currentContentId ?: return
        val contentType = currentContentType ?: return
        
        viewModelScope.launch {
            watchHistoryRepository.saveWatchPosition(
                contentId = contentId,
                contentType = contentType,
                title = currentTitle,
                position = _duration.value,
                duration = _duration.value,
                episodeId = currentEpisodeId,
                season = currentSeason,
                episode = currentEpisode,
                seriesId = currentSeriesId
            )
            android.util.Log.d("PlayerViewModel", "✅ Conteúdo marcado como completo: $currentTitle")
        }
    }
    
    fun pause() {
        exoPlayer?.pause()
    }
    
    fun resume() {
        exoPlayer?.play()
    }
    
    /**
     * Progress is saved while the player still holds its position. Afterwards the ready flag is
     * cleared so seeks are refused until the next load.
     */
    fun stop() {
        // Salva antes de parar
        salvarProgresso()
        stopSavingPosition()
        exoPlayer?.stop()
        isPlayerReadyForSeek = false
    }
    
    fun seekForward() {
        val player = exoPlayer ?: return
        val wasPlaying = player.isPlaying // Salva o estado atual
        // The position is clamped to the duration once it is known. Example: at 95000 ms of
        // 100000 ms, a forward skip lands on 100000 ms.
        val newPosition = (player.currentPosition + 10000).let { if (player.duration > 0) it.coerceAtMost(player.duration) else it }
        // This stops the next STATE_READY from auto-playing. Playback resumes 150 ms later only if
        // it was playing before the skip.
        shouldAutoPlayAfterSeek = false // Não permite auto-play de "Começar do Início"
        player.seekTo(newPosition)
        _currentPosition.value = newPosition
        
        // Se estava reproduzindo antes, retomar automaticamente após o seek
        if (wasPlaying) {
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                exoPlayer?.let { p ->
                    if (p.playbackState == Player.STATE_READY && !p.isPlaying) {
                        p.play()
                        android.util.Log.d("PlayerViewModel", "▶️ Retomando após avançar 10 segundos")
                    }
                }
            }, 150)
        }
        
        android.util.Log.d("PlayerViewModel", "⏩ Avançou 10 segundos: ${newPosition}ms (estava tocando: $wasPlaying)")
    }
    
    fun seekBackward() {
        val player = exoPlayer ?: return
        val wasPlaying = player.isPlaying // Salva o estado atual
        // The position is clamped at 0. Example: at 4000 ms, a backward skip lands on 0.
        val newPosition = (player.currentPosition - 10000).coerceAtLeast(0L)
        shouldAutoPlayAfterSeek = false // Não permite auto-play de "Começar do Início"
        player.seekTo(newPosition)
        _currentPosition.value = newPosition
        
        // Se estava reproduzindo antes, retomar automaticamente após o seek
        if (wasPlaying) {
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                exoPlayer?.let { p ->
                    if (p.playbackState == Player.STATE_READY && !p.isPlaying) {
                        p.play()
                        android.util.Log.d("PlayerViewModel", "▶️ Retomando após retroceder 10 segundos")
                    }
                }
            }, 150)
        }
        
        android.util.Log.d("PlayerViewModel", "⏪ Retrocedeu 10 segundos: ${newPosition}ms (estava tocando: $wasPlaying)")
    }
    
    fun seekTo(position: Long) {
        val player = exoPlayer ?: return
        
        // Só faz seek se o player estiver pronto
        if (isPlayerReadyForSeek && player.playbackState == Player.STATE_READY) {
            shouldAutoPlayAfterSeek = false // Não permite auto-play de "Começar do Início"
            val wasPlaying = player.isPlaying
            
            // Salva o estado anterior APENAS na primeira vez que começa a arrastar
            // Se já está arrastando, preserva o estado que foi salvo no início
            if (!wasPlayingBeforeDrag && wasPlaying) {
                wasPlayingBeforeDrag = true
                android.util.Log.d("PlayerViewModel", "📌 Estado salvo antes de arrastar: estava tocando = true")
            } else if (!wasPlayingBeforeDrag) {
                // Se não estava tocando antes, garante que permanece não tocando
                wasPlayingBeforeDrag = false
                android.util.Log.d("PlayerViewModel", "📌 Estado salvo antes de arrastar: estava tocando = false")
            }
            // Se wasPlayingBeforeDrag já é true, não atualiza (preserva o estado original)
            
            // Faz o seek (pausa automaticamente durante o seek se necessário)
            player.seekTo(position)
            _currentPosition.value = position
            // Every accepted seek saves progress immediately, and the position discontinuity
            // callback saves it once more.
            salvarProgresso()
            
            android.util.Log.d("PlayerViewModel", "⏩ Seek para: ${position}ms (estava tocando: $wasPlaying)")
        } else {
            android.util.Log.w("PlayerViewModel", "⚠️ Player não está pronto para seek. Ready: $isPlayerReadyForSeek, State: ${player.playbackState}")
        }
    }
    
    /**
     * Retoma a reprodução após o seek (quando o usuário solta o dedo da barra)
     * Aguarda o player estar realmente pronto antes de retomar
     */
    fun resumeAfterSeek() {
        // The flag is read and cleared before the delayed resume. A new drag that starts meanwhile
        // therefore records its own state.
        val player = exoPlayer ?: return
        val shouldResume = wasPlayingBeforeDrag
        
        android.util.Log.d("PlayerViewModel", "🏁 Seek finalizado. Estado salvo: estava tocando = $shouldResume, está tocando agora = ${player.isPlaying}")
        
        // Reseta a flag imediatamente para evitar conflitos
        wasPlayingBeforeDrag = false
        
        if (shouldResume) {
            // Aguarda um pouco para garantir que o seek foi processado e o player está pronto
            // Usa um handler para garantir execução após o seek estar completo
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // Verifica se o player ainda está no estado correto antes de retomar
                exoPlayer?.let { p ->
                    if (p.playbackState == Player.STATE_READY) {
                        // Garante que o player não está já tocando (evita conflito)
                        if (!p.isPlaying) {
                            p.play()
                            android.util.Log.d("PlayerViewModel", "▶️ Retomando reprodução após arrastar barra")
                        }
                    } else {
                        android.util.Log.w("PlayerViewModel", "⚠️ Player não está pronto para retomar após arrastar")
                        // Tenta novamente após mais um delay
                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                            exoPlayer?.let { retryPlayer ->
                                if (retryPlayer.playbackState == Player.STATE_READY && !retryPlayer.isPlaying) {
                                    retryPlayer.play()
                                    android.util.Log.d("PlayerViewModel", "▶️ Retry: Retomando reprodução após arrastar barra")
                                }
                            }
                        }, 300)
                    }
                }
            }, 200)
        }
    }
    
    fun setPlaybackSpeed(speed: Float) {
        exoPlayer?.playbackParameters = PlaybackParameters(speed)
        _playbackSpeed.value = speed
    }
    
    fun getCurrentPlaybackSpeed(): Float {
        return exoPlayer?.playbackParameters?.speed ?: 1.0f
    }
    
    /**
     * The format is persisted and then the current item is reloaded. stop saves progress first,
     * and play then runs the saved-progress check again for the reloaded URL.
     */
    fun setPlaybackFormat(format: PlaybackFormat) {
        preferences.setPlaybackFormat(format)
        _currentFormat.value = format
        
        // Recarrega o vídeo atual com o novo formato se houver um vídeo em reprodução
        val currentUrl = exoPlayer?.currentMediaItem?.localConfiguration?.uri?.toString()
        if (!currentUrl.isNullOrEmpty()) {
            // Para o player
            stop()
            
            // Recarrega o vídeo com o novo formato
            val title = currentTitle
            val contentId = currentContentId
            val contentType = currentContentType
            
            play(
                url = lastRequestedUrl ?: currentUrl,
                title = title,
                contentId = contentId,
                contentType = contentType ?: ContentType.MOVIE,
                episodeId = currentEpisodeId,
                season = currentSeason,
                episode = currentEpisode,
                seriesId = currentSeriesId
            )
        }
    }
    
    /**
     * Obtém o histórico de reprodução para o conteúdo atual
     */
    fun getWatchHistory(): com.example.youdex.data.model.WatchHistory? {
        return watchHistoryRepository.getWatchHistory(
            contentId = currentContentId ?: "",
            episodeId = currentEpisodeId
        )
    }

    // TvPlayerScreen: bloqueio do controle parental e o item entregue por initialize
    private val parentalControlRepository = com.example.youdex.data.repository.ParentalControlRepository(application)

    private val _isParentalBlocked = MutableStateFlow(false)
    val isParentalBlocked: StateFlow<Boolean> = _isParentalBlocked

    /** Muda a cada initialize, para a tela recriar a PlayerView. */
    private val _trigger = MutableStateFlow(0)
    val trigger: StateFlow<Int> = _trigger

    /**
     * Toca o stream da tela. Contexto, provedor, categoria e canais chegam da navegação; o player
     * (criado no init) não depende deles.
     */
    fun initialize(
        context: android.content.Context,
        streamId: String,
        streamUrl: String,
        streamType: ContentType,
        provider: com.example.youdex.data.model.PlaylistType,
        initialCategory: com.example.youdex.data.model.ChannelCategory?,
        initialChannels: List<com.example.youdex.data.model.Channel>
    ) {
        initializePlayer()
        _trigger.value++
        play(url = streamUrl, contentId = streamId, contentType = streamType)
    }

    /**
     * Sem argumentos: toca o item que initialize carregou; depois de stop() ele é preparado de novo.
     */
    fun play() {
        val player = exoPlayer ?: return
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    /**
     * O bloqueio segue ParentalControlRepository.isEnabled(). Quando deixa de valer, o stream
     * parado pelo bloqueio volta a tocar.
     */
    fun checkParentalControl() {
        val blocked = parentalControlRepository.isEnabled()
        if (_isParentalBlocked.value && !blocked) play()
        _isParentalBlocked.value = blocked
    }
    
    /**
     * Progress is saved before release because salvarProgresso reads exoPlayer. After release the
     * reference is set to null, so later calls return early.
     */
    override fun onCleared() {
        super.onCleared()
        // Salva progresso final antes de limpar
        salvarProgresso()
        stopSavingPosition()
        exoPlayer?.release()
        exoPlayer = null
    }
}

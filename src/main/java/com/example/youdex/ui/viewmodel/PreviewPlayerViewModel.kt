/*
 * Drives one ExoPlayer for short stream previews and exposes its state to the UI as StateFlows.
 * The player is built in init with an HTTP stack that sends a fixed user agent and follows
 * cross-protocol redirects. playPreview swaps the media item and remembers the URL and title.
 * Errors come back through the player listener, which on HTTP 401 may replay that URL with its mac
 * parameter removed and otherwise maps the error code to a message. onCleared releases the player.
 */
package com.example.youdex.ui.viewmodel

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PreviewPlayerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null after onCleared; every playback call goes through a null check on it.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Remembered by playPreview so the error listener can replay the same request without the mac
     * parameter.
     */
    private var lastRequestedUrl: String? = null
    private var lastRequestedTitle: String = ""
    private var triedMacFallback: Boolean = false

    private val _isPlayerInitialized = MutableStateFlow(false)
    val isPlayerInitialized: StateFlow<Boolean> = _isPlayerInitialized

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    init {
        initializePlayer()
    }

    fun initializePlayer() {
        // Guards against building a second player, so calling this again while a player exists
        // does nothing.
        if (exoPlayer == null) {
            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Android) YouDex/1.0")
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(
                    mapOf(
                        "Accept" to "*/*"
                    )
                )

            val dsFactory = DefaultDataSource.Factory(
                getApplication(),
                httpFactory
            )

            val mediaSourceFactory = DefaultMediaSourceFactory(dsFactory)

            exoPlayer = ExoPlayer.Builder(getApplication())
                .setMediaSourceFactory(mediaSourceFactory)
                .build()
                .apply {
                    addListener(object : Player.Listener {
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            _isPlaying.value = isPlaying
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            // Only an invalid-response-code cause carries a status; for any other
                            // cause http stays null and the 401 fallback is skipped.
                            val http = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode

                            // ✅ Fallback automático: se deu 401 e o URL tem "mac=", tenta 1x uma versão sem mac
                            if (http == 401 && !triedMacFallback) {
                                val cleaned = lastRequestedUrl?.let { removeMacParam(it) }
                                // A retry happens only when stripping changed the URL, so a URL
                                // without a mac parameter falls through to the error message
                                // instead of replaying the same request.
                                if (!cleaned.isNullOrBlank() && cleaned != lastRequestedUrl) {
                                    triedMacFallback = true
                                    Log.w(
                                        "PreviewPlayerViewModel",
                                        "⚠️ 401 no preview. Tentando novamente sem mac."
                                    )
                                    playPreview(cleaned, lastRequestedTitle)
                                    return
                                }
                            }

                            // For example, a 404 reported as ERROR_CODE_IO_BAD_HTTP_STATUS yields
                            // the 404 text, while any code other than the two listed gets the
                            // generic message.
                            val msg = when (error.errorCode) {
                                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "Erro de conexão"
                                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
                                    when (http) {
                                        401 -> "Não autorizado (401)"
                                        403 -> "Acesso negado (403)"
                                        404 -> "Stream não encontrado (404)"
                                        else -> "Erro HTTP ${http ?: "desconhecido"}"
                                    }
                                }
                                else -> "Erro ao reproduzir"
                            }

                            _errorMessage.value = msg
                            Log.e("PreviewPlayerViewModel", "❌ Preview player error: $msg")
                        }
                    })
                }

            _isPlayerInitialized.value = true
            Log.d("PreviewPlayerViewModel", "✅ Preview player inicializado")
        }
    }

    fun getPlayer(): ExoPlayer? = exoPlayer

    /**
     * Reproduz preview
     */
    fun playPreview(videoUrl: String, title: String = "") {
        // The fields are written before the player is touched, so a later error is matched against
        // this request's URL.
        viewModelScope.launch {
            try {
                lastRequestedUrl = videoUrl
                lastRequestedTitle = title
                triedMacFallback = false

                exoPlayer?.let { player ->
                    val mediaItem = MediaItem.fromUri(videoUrl)
                    player.setMediaItem(mediaItem)
                    player.prepare()
                    player.play()

                    _errorMessage.value = null

                    Log.d("PreviewPlayerViewModel", "▶️ Preview iniciado: $title")
                } ?: run {
                    Log.e(
                        "PreviewPlayerViewModel",
                        "❌ Preview player não está inicializado"
                    )
                    _errorMessage.value = "Player não está inicializado"
                }

            } catch (e: Exception) {
                Log.e(
                    "PreviewPlayerViewModel",
                    "❌ Erro ao iniciar preview",
                    e
                )
                _errorMessage.value = "Erro ao iniciar preview: ${e.message}"
                e.printStackTrace()
            }
        }
    }

    /**
     * Resets the UI flags directly instead of waiting for the listener, and drops the media item,
     * so nothing plays again until playPreview is called.
     */
    fun stopPreview() {
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        _isPlaying.value = false
        _errorMessage.value = null
        Log.d("PreviewPlayerViewModel", "⏹️ Preview parado")
    }

    /**
     * Pause and resume set isPlaying at once; onIsPlayingChanged overwrites it whenever the
     * player's own state changes.
     */
    fun pausePreview() {
        exoPlayer?.pause()
        _isPlaying.value = false
    }

    fun resumePreview() {
        exoPlayer?.play()
        _isPlaying.value = true
    }

    private fun removeMacParam(url: String): String {
        // Remove apenas o parâmetro mac=<token>, mantendo o separador anterior
        val cleaned = url.replace(Regex("""(?<=[?&])mac=[^&]*&?"""), "")
        // normaliza eventuais sobras: "?&" -> "?" e terminadores no final
        return cleaned.replace("?&", "?").trimEnd('?', '&')
    }

    /**
     * After this, getPlayer returns null and stop, pause and resume do nothing to a player.
     */
    override fun onCleared() {
        super.onCleared()
        exoPlayer?.release()
        exoPlayer = null
        _isPlayerInitialized.value = false
        Log.d("PreviewPlayerViewModel", "PreviewPlayerViewModel onCleared: ExoPlayer liberado")
    }
}

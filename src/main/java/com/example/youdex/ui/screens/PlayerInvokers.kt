/*
 * Thin private wrappers forward player state and callbacks to PlayerControlsOverlay and
 * PlayerScreen, and two slider helpers track whether the seek bar is being dragged. The drag flag
 * lives in a caller-owned MutableState<Boolean>, which the extension properties simply alias as
 * value. Calls are expected as repeated value changes, each one seeking, then a single finish call
 * that clears the flag.
 */
package com.example.youdex.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.youdex.data.model.ContentType
import com.example.youdex.ui.viewmodel.PlayerViewModel
import com.example.youdex.ui.viewmodel.PlaylistViewModel

/**
 * All three extension properties are interchangeable aliases for value on any Boolean
 * MutableState; only the name differs at the call site.
 */
private var MutableState<Boolean>.isFullscreen: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showMoreMenu: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isDragging: Boolean
    get() = value
    set(value) { this.value = value }

// Marks the slider as being dragged on the first change, then seeks to the new position.
private fun onSliderValueChange(
    onSeekTo: (Long) -> Unit,
    isDragging: MutableState<Boolean>,
    position: Float
) {
    // The guard writes only on the first change of a drag, so later changes do not reassign the
    // state.
    if (!isDragging.isDragging) isDragging.isDragging = true
    // The Float is truncated toward zero, so 1234.9f seeks to 1234.
    onSeekTo(position.toLong())
}

private fun onSliderValueChangeFinished(
    onSeekFinished: () -> Unit,
    isDragging: MutableState<Boolean>
) {
    // The flag is cleared before onSeekFinished runs, so the callback already sees the drag as
    // over.
    isDragging.isDragging = false
    onSeekFinished()
}

@Composable
private fun PlayerControlsOverlayInvoker(
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    playbackSpeed: Float,
    onPlayPauseClick: () -> Unit,
    onSeekForward: () -> Unit,
    onSeekBackward: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onSeekFinished: () -> Unit,
    onSpeedChange: (Float) -> Unit,
    showSpeedMenu: Boolean,
    onShowSpeedMenu: () -> Unit,
    showEpgOption: Boolean,
    onOpenEpg: () -> Unit,
    currentResizeMode: Int,
    onSetResizeModeFit: () -> Unit,
    onSetResizeModeZoom: () -> Unit,
    modifier: Modifier
) {
    // Arguments are passed by position, so their order must match the parameter order
    // PlayerControlsOverlay declares.
    PlayerControlsOverlay(
        isPlaying,
        positionMs,
        durationMs,
        playbackSpeed,
        onPlayPauseClick,
        onSeekForward,
        onSeekBackward,
        onSeekTo,
        onSeekFinished,
        onSpeedChange,
        showSpeedMenu,
        onShowSpeedMenu,
        showEpgOption,
        onOpenEpg,
        currentResizeMode,
        onSetResizeModeFit,
        onSetResizeModeZoom,
        modifier
    )
}

@Composable
private fun PlayerScreenInvoker(
    videoUrl: String,
    title: String,
    isRadio: Boolean,
    contentId: String,
    contentType: ContentType,
    episodeId: String,
    seriesId: String,
    season: Int?,
    episode: Int?,
    forcePortrait: Boolean,
    onBack: () -> Unit,
    playlistViewModel: PlaylistViewModel,
    playerViewModel: PlayerViewModel
) {
    // These arguments are also positional, so reordering PlayerScreen's parameters would silently
    // mismatch same-typed values.
    PlayerScreen(
        videoUrl,
        title,
        isRadio,
        contentId,
        contentType,
        episodeId,
        seriesId,
        season,
        episode,
        forcePortrait,
        onBack,
        playlistViewModel,
        playerViewModel
    )
}

/*
 * Compose effect result that stops the player view model on disposal, but only when playing local
 * audio.
 */
package com.example.youdex.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.youdex.ui.viewmodel.PlayerViewModel

private class LocalAudioStopEffect(
    private val isLocalAudio: Boolean,
    private val viewModel: PlayerViewModel
) : DisposableEffectResult {
    override fun dispose() {
        if (isLocalAudio) viewModel.stop()
    }
}

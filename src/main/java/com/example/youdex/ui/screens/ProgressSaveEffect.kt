/*
 * On disposal, saves playback progress through the view model, removes the keep-screen-on window
 * flag, then stops the player. Saving always runs before stop().
 */
package com.example.youdex.ui.screens

import android.util.Log
import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

import com.example.youdex.ui.viewmodel.PlayerViewModel

private class ProgressSaveEffect(
    private val viewModel: PlayerViewModel,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        Log.d("PlayerScreen", "💾 Salvando progresso ao sair da tela")
        viewModel.salvarProgresso()
        // A null window skips only the flag removal. Saving and stopping still run.
        window?.let {
            it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            Log.d("PlayerScreen", "🔌 Flag de tela ativa removida (saindo da tela)")
        }
        Log.d("PlayerScreen", "🛑 Parando player ao sair da tela")
        viewModel.stop()
    }
}

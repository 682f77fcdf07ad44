package com.example.youdex.ui.util

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Mapa de teclas do controle remoto (D-pad e teclas de mídia), tratado no KEYDOWN.
 * Cada callback devolve true para consumir a tecla; false a deixa seguir para a navegação do foco.
 * onVisibleEnter / onVisibleSpace são chamados quando onEnter / onSpace não consomem a tecla.
 */
fun Modifier.handleDPadKeyEvents(
    onEnter: () -> Boolean = { false },
    onMenu: () -> Boolean = { false },
    onSpace: () -> Boolean = { false },
    onVisibleSpace: () -> Boolean = { false },
    onVisibleEnter: () -> Boolean = { false },
    onPlayPause: () -> Boolean = { false },
    onDpadUp: () -> Boolean = { false },
    onDpadDown: () -> Boolean = { false },
    onDpadLeft: () -> Boolean = { false },
    onDpadRight: () -> Boolean = { false },
    onFastForward: () -> Boolean = { false },
    onRewind: () -> Boolean = { false },
    onHeadphoneHook: () -> Boolean = { false },
): Modifier = this.onKeyEvent { e ->
    if (e.type != KeyEventType.KeyDown) return@onKeyEvent false

    when (e.key) {
        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> onEnter() || onVisibleEnter()
        Key.Spacebar -> onSpace() || onVisibleSpace()
        Key.Menu -> onMenu()
        Key.MediaPlayPause -> onPlayPause()
        Key.DirectionUp -> onDpadUp()
        Key.DirectionDown -> onDpadDown()
        Key.DirectionLeft -> onDpadLeft()
        Key.DirectionRight -> onDpadRight()
        Key.MediaFastForward -> onFastForward()
        Key.MediaRewind -> onRewind()
        Key.HeadsetHook -> onHeadphoneHook()
        else -> false
    }
}

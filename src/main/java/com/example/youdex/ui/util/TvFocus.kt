/*
 * Makes a composable focusable and runs onClick when Enter, NumPad Enter, D-pad center or Space is
 * released; key-down events and other keys return false, so they pass on to other handlers such as
 * focus movement.
 */
package com.example.youdex.ui.util

import androidx.compose.foundation.focusable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Clickable específico para TV.
 * - Foca no DPAD/teclado
 * - Dispara em KEYUP
 */
fun Modifier.tvFocusable(
    onClick: () -> Unit
): Modifier = this
    .focusable()
    .onKeyEvent { e ->
        if (e.type != KeyEventType.KeyUp) return@onKeyEvent false

        when (e.key) {
            Key.Enter,
            Key.NumPadEnter,
            Key.DirectionCenter,
            Key.Spacebar -> {
                onClick()
                true
            }
            else -> false
        }
    }

/*
 * Lists each playback format as a settings row, marks the stored one and saves a new choice on
 * click, keeping the mark in local state so it moves without rereading preferences.
 */
package com.example.youdex.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.youdex.data.model.PlaybackFormat
import com.example.youdex.data.repository.PlayerPreferences

/**
 * Escolha do formato pedido ao servidor; a escolha é gravada em PlayerPreferences ao clicar.
 */
@Composable
fun PlaybackFormatScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val preferences = remember { PlayerPreferences(context) }
    // Read from preferences once when first composed; after that only clicks change it.
    var current by remember { mutableStateOf(preferences.getPlaybackFormat()) }
    SettingsPage("Formato de reprodução", onBack) {
        PlaybackFormat.values().forEach { format ->
            val (title, subtitle) = when (format) {
                PlaybackFormat.HLS -> "HLS (.m3u8)" to "Streaming adaptativo"
                PlaybackFormat.MPEG_TS -> "MPEG-TS (.ts)" to "Transmissão contínua (padrão)"
            }
            SettingsRow(title, Icons.Default.PlayCircle, {
                // The save comes first, and updating current then moves the selection mark to the
                // clicked row.
                preferences.setPlaybackFormat(format)
                current = format
            }, subtitle, selected = format == current)
        }
    }
}

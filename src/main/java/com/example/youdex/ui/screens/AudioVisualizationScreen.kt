package com.example.youdex.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.BubbleChart
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.youdex.data.model.AudioVisualizationType
import com.example.youdex.data.repository.VisualizationPreferences

/**
 * Escolha da visualização mostrada com o áudio; gravada em VisualizationPreferences ao clicar.
 */
@Composable
fun AudioVisualizationScreen(onBack: () -> Unit, context: Context) {
    val preferences = remember(context) { VisualizationPreferences(context) }
    var current by remember { mutableStateOf(preferences.getVisualizationType()) }
    val items = AudioVisualizationType.values().map { type ->
        val icon = when (type) {
            AudioVisualizationType.SPECTRUM -> Icons.Default.Equalizer
            AudioVisualizationType.WAVEFORM -> Icons.Default.GraphicEq
            AudioVisualizationType.CIRCULAR, AudioVisualizationType.CIRCULAR_SPECTRUM -> Icons.Default.TrackChanges
            AudioVisualizationType.PARTICLE -> Icons.Default.BubbleChart
            AudioVisualizationType.NONE -> Icons.Default.Block
        }
        VisualizationItem(type, icon) {
            preferences.saveVisualizationType(type)
            current = type
        }
    }
    SettingsPage("Visualização de áudio", onBack) {
        items.forEach {
            SettingsRow(it.type.displayName, it.icon, it.onClick, it.type.description, selected = it.type == current)
        }
    }
}

/*
 * Polls the stored visualization preference once per second and copies it into a Compose state
 * only when it differs, so observers recompose just on real changes.
 */
package com.example.youdex.navigation

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.youdex.data.model.AudioVisualizationType
import com.example.youdex.data.repository.VisualizationPreferences
import kotlinx.coroutines.delay

internal suspend fun pollVisualizationType(
    visualizationPreferences: VisualizationPreferences,
    currentVisualizationType: MutableState<AudioVisualizationType>
) {
    // Loops until its coroutine is cancelled; the suspending delay is where that cancellation
    // takes effect.
    while (true) {
        delay(1000)
        val newType = visualizationPreferences.getVisualizationType()
        if (newType != readVisualizationType(currentVisualizationType)) {
            writeVisualizationType(currentVisualizationType, newType)
            Log.d("NavGraph", "📻 Tipo de visualização atualizado: $newType")
        }
    }
}

internal fun readVisualizationType(state: MutableState<AudioVisualizationType>) = state.value

internal fun writeVisualizationType(state: MutableState<AudioVisualizationType>, type: AudioVisualizationType) {
    state.value = type
}

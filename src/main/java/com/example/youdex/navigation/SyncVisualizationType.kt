/*
 * Copies the stored visualization preference into the Compose state once, unconditionally, whereas
 * pollVisualizationType writes only on change.
 */
package com.example.youdex.navigation

import androidx.compose.runtime.MutableState
import com.example.youdex.data.model.AudioVisualizationType
import com.example.youdex.data.repository.VisualizationPreferences

internal suspend fun syncVisualizationType(
    visualizationPreferences: VisualizationPreferences,
    currentVisualizationType: MutableState<AudioVisualizationType>
) {
    writeVisualizationType(currentVisualizationType, visualizationPreferences.getVisualizationType())
}

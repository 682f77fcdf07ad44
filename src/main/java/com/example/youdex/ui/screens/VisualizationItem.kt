/*
 * Pairs an AudioVisualizationType with an icon and the callback invoked when it is clicked.
 */
package com.example.youdex.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.youdex.data.model.AudioVisualizationType

data class VisualizationItem(
    val type: AudioVisualizationType,
    val icon: ImageVector,
    val onClick: () -> Unit
)

/*
 * Pairs a setting's title and icon with the callback run on click.
 */
package com.example.youdex.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingItem(
    val title: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)

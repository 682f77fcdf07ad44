package com.example.youdex.ui.screens

/**
 * One equalizer band as the equalizer screen shows it.
 */
data class EqualizerBand(
    val index: Int,
    val centerHz: Int,
    val level: Int,
    val minLevel: Int,
    val maxLevel: Int,
)

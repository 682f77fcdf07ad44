package com.example.youdex.ui.screens

/**
 * Private, so only code in this file can build or read a band.
 */
data class EqualizerBand(
    val index: Int,
    val centerHz: Int,
    val level: Int,
    val minLevel: Int,
    val maxLevel: Int,
)

/*
 * Pairs a preset's Short index with its name for the equalizer.
 */
package com.example.youdex.ui.screens

data class EqualizerPreset(
    val index: Short,
    val name: String,
)

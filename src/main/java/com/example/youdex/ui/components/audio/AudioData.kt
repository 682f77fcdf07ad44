/*
 * Immutable audio snapshot whose defaults are 32 zeroed frequency values, zero amplitude and an
 * inactive flag.
 */
package com.example.youdex.ui.components.audio

data class AudioData(
    val frequencies: List<Float> = List(32) { 0f },
    val amplitude: Float = 0f,
    val isActive: Boolean = false
)

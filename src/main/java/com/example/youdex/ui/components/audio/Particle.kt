/*
 * Immutable value holding one particle's position, velocity, size and alpha as floats.
 */
package com.example.youdex.ui.components.audio

data class Particle(
    val x: Float,
    val y: Float,
    val velocity: Float,
    val size: Float,
    val alpha: Float
)

/*
 * Each visualization style carries a fixed Portuguese display name and a short description of how
 * it reacts to sound.
 */
package com.example.youdex.data.model

/**
 * Tipos de visualização de áudio disponíveis
 */
enum class AudioVisualizationType(val displayName: String, val description: String) {
    SPECTRUM("Espectro de Frequências", "Barras verticais que reagem ao som"),
    WAVEFORM("Waveform", "Forma de onda que se move com o áudio"),
    CIRCULAR("Circular", "Anéis concêntricos que pulsam"),
    PARTICLE("Partículas", "Partículas que se movem com o som"),
    CIRCULAR_SPECTRUM("Espectro Circular", "Espectro de frequências em forma circular"),
    /**
     * NONE is the entry that turns visualization off entirely.
     */
    NONE("Desativado", "Sem visualização")
}

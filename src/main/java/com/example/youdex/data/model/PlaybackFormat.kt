package com.example.youdex.data.model

/**
 * Formato pedido ao servidor para streams sem extensão conhecida.
 */
enum class PlaybackFormat {
    HLS,
    MPEG_TS
}

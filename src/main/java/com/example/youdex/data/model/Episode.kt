package com.example.youdex.data.model

/**
 * Episódio de uma série
 */
data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val episode: Int,
    val streamUrl: String,
    val thumbnailUrl: String? = null,
)

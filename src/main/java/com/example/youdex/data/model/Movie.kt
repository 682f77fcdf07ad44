package com.example.youdex.data.model

/**
 * Filme (VOD). category holds the category id; rating is on a 10-point scale.
 */
data class Movie(
    val id: String,
    val title: String,
    val year: Int? = null,
    val posterUrl: String? = null,
    val rating: Double? = null,
    val genres: List<String>? = null,
    val description: String? = null,
    val streamUrl: String,
    val category: String,
    val isFavorite: Boolean = false,
    val addedAt: Long? = null,
    val backdropUrl: String? = null
)

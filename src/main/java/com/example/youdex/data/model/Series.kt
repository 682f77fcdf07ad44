package com.example.youdex.data.model

/**
 * Série. category holds the category id; episodes may be loaded later (empty until then).
 */
data class Series(
    val id: String,
    val title: String,
    val year: Int? = null,
    val posterUrl: String? = null,
    val rating: Double? = null,
    val description: String? = null,
    val category: String,
    val isFavorite: Boolean = false,
    val episodes: List<Episode> = emptyList()
)

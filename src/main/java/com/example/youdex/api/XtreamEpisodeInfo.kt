/*
 * Episode details with nullable fields lacking defaults, so every constructor call must pass each
 * value.
 */
package com.example.youdex.api

data class XtreamEpisodeInfo(
    val tmdb_id: String?,
    val release_date: String?,
    val plot: String?,
    val duration: String?,
    val movie_image: String?,
    val rating: String?,
    val rating_5based: Double?
)

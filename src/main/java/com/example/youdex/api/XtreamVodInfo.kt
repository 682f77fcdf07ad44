/*
 * Holds nullable descriptive details, with the rating kept both as text and as a Double in
 * rating_5based.
 */
package com.example.youdex.api

data class XtreamVodInfo(
    val plot: String?,
    val genre: String?,
    val cover: String?,
    val backdrop_path: List<String>?,
    val rating: String?,
    val rating_5based: Double?,
    val releaseDate: String?
)

/*
 * Holds two nullable text fields: a name and an added value.
 */
package com.example.youdex.api

data class XtreamVodMovieData(
    val name: String?,
    val added: String?
)

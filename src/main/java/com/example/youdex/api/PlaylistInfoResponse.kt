package com.example.youdex.api

/**
 * type is "xtream" or "m3u".
 */
data class PlaylistInfoResponse(
    val type: String,
    val url: String,
    val username: String?,
    val password: String?
)

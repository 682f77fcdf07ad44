package com.example.youdex.data.model

import com.example.youdex.api.XtreamCategory

/**
 * Lista guardada: Xtream (url do servidor com utilizador e senha) ou M3U (url da lista).
 */
data class Playlist(
    val id: String = System.currentTimeMillis().toString(),
    val name: String,
    val url: String,
    val username: String? = null,
    val password: String? = null,
    val type: PlaylistType,
    val clientInfo: ClientInfo? = null,
    val categories: List<XtreamCategory> = emptyList()
)

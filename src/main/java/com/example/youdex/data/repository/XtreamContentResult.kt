package com.example.youdex.data.repository

import com.example.youdex.api.XtreamCategory
import com.example.youdex.api.XtreamEpgEntry
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ClientInfo
import com.example.youdex.data.model.Movie
import com.example.youdex.data.model.Series

/**
 * Each category list comes before its content list. EPG and client info default to empty and null,
 * so callers may omit them.
 */
data class XtreamContentResult(
    /** Categorias de canais ao vivo do Xtream */
    val liveCategories: List<com.example.youdex.api.XtreamCategory>,
    val liveChannels: List<Channel>,
    /** Categorias de Movies (VOD) */
    val vodCategories: List<com.example.youdex.api.XtreamCategory>,
    val movies: List<Movie>,
    /** Categorias de Series do Xtream */
    val seriesCategories: List<com.example.youdex.api.XtreamCategory>,
    val series: List<Series>,
    /** EPG por canal */
    val epgByChannel: Map<String, List<XtreamEpgEntry>> = emptyMap(),
    /** Informações da conta do cliente */
    val clientInfo: ClientInfo? = null
)

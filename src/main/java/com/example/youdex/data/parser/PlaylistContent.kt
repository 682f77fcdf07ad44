package com.example.youdex.data.parser

import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.Movie
import com.example.youdex.data.model.Series

/**
 * Classe para armazenar conteúdo organizado por tipo
 */
data class PlaylistContent(
    val channels: List<Channel>,
    val movies: List<Movie>,
    val series: List<Series>
)

package com.example.youdex.data.model

/**
 * Tipos de conteúdo disponíveis
 */
enum class ContentType {
    LIVE_TV,   // TV ao vivo (canais)
    MOVIE,     // Filmes
    SERIES,    // Séries (grupo)
    /**
     * EPISODE marks a series' items; SERIES marks the group itself.
     */
    EPISODE,   // Episódios (itens de uma série)
}

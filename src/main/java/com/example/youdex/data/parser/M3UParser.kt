/*
 * Downloads an M3U playlist on the IO dispatcher, reads it line by line and turns each #EXTINF
 * line plus the next non-comment line into a Channel. parseExtInf supplies the name, logo,
 * category, description and any explicit content type for each entry. The builder state in the
 * read loop carries across lines: an #EXTINF line opens a pending entry and the following URL line
 * completes it. parseM3UFromUrl then passes the raw list to separateContent, which uses the
 * explicit type or the keyword rules in identifyContentType to split items into live channels,
 * movies and single-episode series. Any failure while downloading or reading is logged and
 * rethrown.
 */
package com.example.youdex.data.parser

import android.util.Log
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.Episode
import com.example.youdex.data.model.Movie
import com.example.youdex.data.model.Series
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parser de arquivos M3U
 * Formato M3U: #EXTINF: duração,nome do canal
 *              URL do stream
 * 
 * Separa automaticamente o conteúdo em: Canais, Filmes e Séries
 */
object M3UParser {
    
    /**
     * Parseia playlist e separa conteúdo automaticamente
     * Identifica Canais, Filmes e Séries
     */
    suspend fun parseM3UFromUrl(url: String): PlaylistContent = withContext(Dispatchers.IO) {
        // The blocking network read runs inside withContext(Dispatchers.IO), so a caller on the
        // main thread only suspends.
        val allChannels = parseM3UFromUrlRawInternal(url)
        separateContent(allChannels)
    }

    /**
     * Parser raw (retorna apenas Channels)
     */
    suspend fun parseM3UFromUrlRaw(url: String): List<Channel> = withContext(Dispatchers.IO) {
        // Returns the same raw list without separation, so movies and series stay as Channel items
        // carrying their contentTypeOverride.
        parseM3UFromUrlRawInternal(url)
    }

    /**
     * Parser interno que retorna lista bruta de canais
     */
    private fun parseM3UFromUrlRawInternal(url: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        try {
            Log.d("M3UParser", "Iniciando download de: $url")
            // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
            val connection = URL(url).openConnection()
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.setRequestProperty("User-Agent", "YouDex/1.0")
            connection.setRequestProperty("Accept", "*/*")
            
            val inputStream = connection.getInputStream()
            // The body is decoded as UTF-8 whatever charset the server reports.
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            
            // Holds the entry whose #EXTINF line has been read but whose URL line has not arrived
            // yet, or null when nothing is pending.
            var currentChannel: ChannelBuilder? = null
            // Increments once per #EXTINF line, even if that entry never gets a URL line. With
            // #EXTINF, #EXTINF, URL, only the second entry is built, as channel_2 with number 2,
            // which leaves a gap.
            var channelNumber = 1
            var linesProcessed = 0
            
            reader.forEachLine { line ->
                linesProcessed++
                when {
                    // The header is only logged, so a file without it is still parsed.
                    line.startsWith("#EXTM3U") -> {
                        Log.d("M3UParser", "Arquivo M3U detectado")
                    }
                    // A new #EXTINF line replaces any pending entry that had no URL yet, and that
                    // earlier entry is dropped.
                    line.startsWith("#EXTINF:") -> {
                        val extInfInfo = parseExtInf(line)
                        currentChannel = ChannelBuilder().apply {
                            id = "channel_${channelNumber}"
                            name = extInfInfo.name
                            number = channelNumber
                            logoUrl = extInfInfo.logo
                            
                            // IMPORTANTE: Preservar categoria original do M3U
                            // Se não houver categoria, usar "Geral"
                            category = extInfInfo.groupTitle ?: "Geral"
                            
                            description = extInfInfo.description
                            contentTypeOverride = extInfInfo.forcedContentType // manter tipo explícito
                            // Empty placeholder until the following URL line fills it in.
                            streamUrl = ""
                        }
                        channelNumber++
                    }
                    // Other directives such as #EXTGRP fall through and are ignored. A non-blank
                    // line without a leading # is taken as the stream URL. A URL line with no
                    // pending entry is discarded.
                    line.isNotBlank() && !line.startsWith("#") -> {
                        currentChannel?.let {
                            it.streamUrl = line.trim()
                            channels.add(it.build())
                            // Clearing the pending entry keeps a second URL line from being
                            // attached to the same entry.
                            currentChannel = null
                        }
                    }
                }
            }
            
            reader.close()
            inputStream.close()
            
            Log.d("M3UParser", "Parse completo: $linesProcessed linhas processadas, ${channels.size} canais encontrados")
            
            // Log das categorias encontradas
            val categories = channels.map { it.category }.distinct().sorted()
            Log.d("M3UParser", "Categorias identificadas: ${categories.size}")
            categories.forEach { cat ->
                val count = channels.count { it.category == cat }
                Log.d("M3UParser", "  - '$cat': $count canais")
            }
            
        } catch (e: Exception) {
            Log.e("M3UParser", "Erro ao processar M3U: ${e.message}", e)
            e.printStackTrace()
            // Rethrowing means the caller gets the exception rather than a partial list.
            throw e
        }
        
        return channels
    }
    
    /**
     * Parseia linha #EXTINF
     * Formato: #EXTINF:duration key1="value1" key2="value2",display name
     */
    private fun parseExtInf(extInfLine: String): ExtInfInfo {
        var logo: String? = null
        var groupTitle: String? = null
        var description: String? = null
        var forcedContentType: ContentType? = null
        var name = ""
        
        Log.d("M3UParser", "Parsing EXTINF: ${extInfLine.take(100)}")
        
        // Extrair atributos key="value"
        val attrRegex = Regex("""([\w-]+)=["']([^"']*)["']""")
        val attrs = attrRegex.findAll(extInfLine)
        
        for (attr in attrs) {
            val key = attr.groupValues[1]
            val value = attr.groupValues[2]
            
            // For logos the last attribute wins, and a blank value resets the logo to null. For
            // categories and descriptions the first non-blank value wins.
            when (key) {
                "logo", "tvg-logo" -> logo = value.ifBlank { null }
                // Alguns M3U usam 'group' ou 'group-name' ao invés de 'group-title'
                "group-title", "category", "group", "group-name", "category_id", "category-id" -> {
                    // Só sobrescrever se ainda não encontrou categoria
                    if (groupTitle.isNullOrBlank() && value.isNotBlank()) {
                        groupTitle = value
                    }
                }
                // Possíveis campos de descrição que alguns M3U trazem
                "description", "tvg-description", "plot" -> {
                    if (description.isNullOrBlank() && value.isNotBlank()) {
                        description = value
                    }
                }
                // ContentType explícito (vale o primeiro encontrado)
                "content-type", "vod-type", "youdex-content" -> {
                    if (forcedContentType == null) {
                        // An unrecognised value maps to null, which leaves the slot open for a
                        // later content-type attribute to fill.
                        forcedContentType = when (value.lowercase().trim()) {
                            "movie", "movies", "filme", "film", "vod" -> ContentType.MOVIE
                            "series", "serie", "série", "show", "seriados" -> ContentType.SERIES
                            "episode", "episodio", "episódio" -> ContentType.EPISODE
                            "live", "livetv", "live-tv", "live_tv" -> ContentType.LIVE_TV
                            else -> null
                        }
                    }
                }
            }
        }
        
        // Extrair nome (tudo após a primeira vírgula)
        val nameStart = extInfLine.indexOf(',')
        // The name is everything after the first comma. For #EXTINF:-1 tvg-logo="x",News it is
        // "News". With no comma the name stays empty.
        if (nameStart != -1) {
            name = extInfLine.substring(nameStart + 1).trim()
        }
        
        // Log da categoria identificada
        if (groupTitle.isNullOrBlank()) {
            Log.w("M3UParser", "Canal '$name' sem categoria - será agrupado em 'Geral'")
        } else {
            Log.v("M3UParser", "Canal '$name' -> Categoria: '$groupTitle'")
        }
        
        return ExtInfInfo(name, logo, groupTitle, description, forcedContentType)
    }
    
    /**
     * Dados extraídos de uma linha #EXTINF
     */
    private data class ExtInfInfo(
        val name: String,
        val logo: String?,
        val groupTitle: String?,
        val description: String? = null,
        val forcedContentType: ContentType? = null
    )
    
    /**
     * Identifica automaticamente o tipo de conteúdo baseado no nome e categoria
     */
    private fun identifyContentType(name: String, category: String): ContentType {
        /**
         * Matching is by substring, movies before series and category before name. A category of
         * "Filmes Netflix" gives MOVIE because "filme" is checked first. A name like "Showtime"
         * with a neutral category gives SERIES through "show".
         */
        val nameLower = name.lowercase()
        val categoryLower = category.lowercase()
        
        // Palavras-chave para filmes
        val movieKeywords = listOf(
            "movie", "filme", "cinema", "film", "vod",
            "movies", "filmes", "cinematografia", "cine",
            "filmografia", "movie", "movies"
        )
        
        // Palavras-chave para séries
        val seriesKeywords = listOf(
            "series", "série", "serie", "séries",
            "tv show", "tvshow", "show", "season", "temporada",
            "temporadas", "shows", "programas",
            "netflix", "disney", "hbo", "amazon",
            "anime", "episode", "episodio"
        )
        
        // Verificar categoria primeiro
        val isMovieByCategory = movieKeywords.any { categoryLower.contains(it, ignoreCase = true) }
        if (isMovieByCategory) {
            // The first() call repeats the search only to log which keyword matched. It always
            // finds one because any() was true.
            Log.v("M3UParser", "  🎬 Identificado como FILME (categoria: '$category' contém '${movieKeywords.first { categoryLower.contains(it, ignoreCase = true) }}')")
            return ContentType.MOVIE
        }
        
        val isSeriesByCategory = seriesKeywords.any { categoryLower.contains(it, ignoreCase = true) }
        if (isSeriesByCategory) {
            Log.v("M3UParser", "  📚 Identificado como SÉRIE (categoria: '$category' contém '${seriesKeywords.first { categoryLower.contains(it, ignoreCase = true) }}')")
            return ContentType.SERIES
        }
        
        // Verificar nome do item
        val isMovieByName = movieKeywords.any { nameLower.contains(it, ignoreCase = true) }
        if (isMovieByName) {
            Log.v("M3UParser", "  🎬 Identificado como FILME (nome: '$name' contém '${movieKeywords.first { nameLower.contains(it, ignoreCase = true) }}')")
            return ContentType.MOVIE
        }
        
        val isSeriesByName = seriesKeywords.any { nameLower.contains(it, ignoreCase = true) }
        if (isSeriesByName) {
            Log.v("M3UParser", "  📚 Identificado como SÉRIE (nome: '$name' contém '${seriesKeywords.first { nameLower.contains(it, ignoreCase = true) }}')")
            return ContentType.SERIES
        }
        
        // Padrão: canal ao vivo
        Log.v("M3UParser", "  📺 Identificado como CANAL AO VIVO (padrão)")
        /**
         * Anything that matches no keyword in either the category or the name is treated as a live
         * channel.
         */
        return ContentType.LIVE_TV
    }
    
    /**
     * Separa a lista bruta em canais, filmes e séries conforme o tipo de cada item
     * Retorna PlaylistContent com Channels, Movies e Series
     */
    private fun separateContent(allChannels: List<Channel>): PlaylistContent {
        // Live items keep their original Channel objects and ids. Movies and series get new ids
        // numbered within their own type.
        val channels = mutableListOf<Channel>()
        val movies = mutableListOf<Movie>()
        val series = mutableListOf<Series>()
        
        // Contadores usados nos ids gerados
        var moviesCount = 0
        var seriesCount = 0
        
        Log.d("M3UParser", "🔀 Iniciando separação de conteúdo: ${allChannels.size} itens totais")
        
        allChannels.forEach { channel ->
            val type = channel.contentTypeOverride ?: identifyContentType(channel.name, channel.category)
            when (type) {
                ContentType.LIVE_TV -> {
                    channels.add(channel)
                }
                ContentType.MOVIE -> {
                    // Counting only movies means the first movie is movie_1 even if it was the
                    // tenth item in the playlist.
                    moviesCount++
                    movies.add(
                        Movie(
                            id = "movie_${moviesCount}",
                            title = channel.name,
                            posterUrl = channel.logoUrl,
                            streamUrl = channel.streamUrl ?: "",
                            category = channel.category,
                            isFavorite = channel.isFavorite,
                            description = channel.description
                        )
                    )
                }
                // Episodes are not grouped by title. Each SERIES or EPISODE item becomes its own
                // Series holding one season-1 episode-1 entry, so two episodes of the same show
                // produce series_1 and series_2.
                ContentType.SERIES, ContentType.EPISODE -> {
                    seriesCount++
                    val key = "series_${seriesCount}"
                    // Cada item vira uma série com um único episódio
                    val episode = Episode(
                        id = "${key}_s1e1",
                        title = "Episódio 1",
                        season = 1,
                        episode = 1,
                        streamUrl = channel.streamUrl ?: "",
                    )
                    series.add(
                        Series(
                            id = key,
                            title = channel.name,
                            posterUrl = channel.logoUrl,
                            category = channel.category,
                            isFavorite = channel.isFavorite,
                            description = channel.description,
                            episodes = listOf(episode)
                        )
                    )
                }
            }
        }
        
        Log.d("M3UParser", "✅ Conteúdo separado:")
        Log.d("M3UParser", "  📺 Canais (LiveTV): ${channels.size}")
        Log.d("M3UParser", "  🎬 Filmes (Movies): ${movies.size}")
        Log.d("M3UParser", "  📚 Séries (Series): ${series.size}")
        
        val total = channels.size + movies.size + series.size
        // This sanity check only logs a mismatch. The result is returned either way.
        if (total != allChannels.size) {
            Log.e("M3UParser", "❌ ERRO: Contagem não bate! Total: $total, Esperado: ${allChannels.size}")
        }
        
        return PlaylistContent(
            channels = channels,
            movies = movies,
            series = series
        )
    }
}

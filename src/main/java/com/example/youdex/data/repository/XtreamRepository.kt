/*
 * Fetches account details, live, movie and series catalogs, series episodes and an XMLTV guide
 * from an Xtream-style server, and maps them into the app's Movie, Series, Episode and guide
 * models. Each public suspend method runs on Dispatchers.IO, normalizes the host and asks
 * ApiClient for a service bound to it. Every public fetch except getClientInfo also sends the
 * device MAC with its colons removed. Catalog fetches log and rethrow exceptions, while client
 * info, VOD details, series episodes and the guide turn failures into null or empty results.
 * Playback URLs are built locally from host, username, password and id, and guide entries are tied
 * to channels through the shared normalizeName helper.
 */
package com.example.youdex.data.repository

import android.content.Context
import android.util.Log
import com.example.youdex.api.ApiClient
import com.example.youdex.api.XtreamApiService
import com.example.youdex.api.XtreamCategory
import com.example.youdex.api.XtreamEpgEntry
import com.example.youdex.api.XtreamEpisode
import com.example.youdex.api.XtreamStream
import com.example.youdex.api.XtreamVodInfoResponse
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ClientInfo
import com.example.youdex.data.model.Episode
import com.example.youdex.data.model.Movie
import com.example.youdex.data.model.Series
import com.example.youdex.util.DeviceInfo
import com.google.gson.Gson
import com.google.gson.JsonElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale

/**
 * Keeps the Android Context only to read the device MAC through DeviceInfo. Apart from the Gson
 * instance it keeps no state between calls, so methods can be called in any order and each one
 * rebuilds its host, service and MAC from its arguments.
 */
class XtreamRepository(private val context: Context) {
    
    companion object {
        private const val API_TIMEOUT = 15000L // 15 segundos
    }
    
    /**
     * Used only by parseEpisodeElement, which turns one episode JSON node at a time into an
     * XtreamEpisode.
     */
    private val gson: Gson = Gson()
    
    internal fun normalizeUrl(url: String): String {
        var normalized = url.trim()
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            normalized = "http://$normalized"
        }
        return if (normalized.endsWith("/")) normalized.dropLast(1) else normalized
    }

    /**
     * Returns epoch milliseconds, or null when the value is null, blank or matches none of the
     * accepted forms. Whole numbers are read as epoch values and never reach the pattern list.
     * Text is parsed in the device's default time zone, because no zone is set on the formatter.
     */
    private fun parseDateToMillis(value: String?): Long? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Numbers above 10^12 are taken as milliseconds already, and smaller ones as seconds. For
        // example, "1700000000" becomes 1700000000000, while "1700000000000" is returned
        // unchanged.
        raw.toLongOrNull()?.let { numeric ->
            return if (numeric > 1_000_000_000_000L) numeric else numeric * 1000L
        }
        // The order matters. SimpleDateFormat.parse(String) does not have to consume the whole
        // input, so "yyyy-MM-dd" would accept a full timestamp and silently drop its time. The
        // pattern that includes the time therefore has to be tried first.
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy/MM/dd",
            "dd/MM/yyyy"
        )
        for (pattern in formats) {
            try {
                // SimpleDateFormat holds mutable parse state, so a new instance is built for each
                // attempt instead of being shared across IO threads. With isLenient turned off,
                // out-of-range fields such as month 13 throw, and the loop moves on to the next
                // pattern instead of rolling the value over.
                val sdf = SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                }
                // A null parse result skips to the next pattern. A ParseException is caught below
                // and does the same.
                return sdf.parse(raw)?.time ?: continue
            } catch (_: Exception) {
                // tenta proximo formato
            }
        }
        // Reached only when every pattern has either thrown or returned null.
        return null
    }
    
    /**
     * Cria um cliente API para um servidor específico usando ApiClient
     */
    private fun createApi(baseUrl: String): XtreamApiService {
        return ApiClient.createXtreamApi(baseUrl)
    }
    
    /**
     * Formata o MAC address para uso na URL
     * Remove os dois pontos (ex: "aa:bb:cc:dd:ee:ff" -> "aabbccddeeff")
     */
    internal fun formatMacForUrl(mac: String): String {
        return mac.replace(":", "")
    }
    
    /**
     * Obtém o MAC address do dispositivo usando a classe utilitária centralizada
     */
    internal fun getMacAddress(): String {
        return DeviceInfo.getMacAddress(context)
    }
    
    /**
     * Obtém e loga o MAC address e o IP local do dispositivo
     */
    private fun getMacAddressWithLogs(): String {
        // Returns the raw MAC, colons included, as given by DeviceInfo. The formatting and the
        // local IP lookup happen here only so they can be written to the log.
        val mac = DeviceInfo.getMacAddress(context)
        val formattedMac = formatMacForUrl(mac)
        val localIp = getLocalIpAddress()
        
        Log.d("XtreamRepository", "🔐 Informações de Segurança do Dispositivo:")
        Log.d("XtreamRepository", "  📱 MAC Address (bruto): $mac")
        Log.d("XtreamRepository", "  📱 MAC Address (formatado para URL): $formattedMac")
        Log.d("XtreamRepository", "  📍 IP Local: $localIp")
        Log.d("XtreamRepository", "  ⚠️ NOTA: O servidor também recebe automaticamente:")
        Log.d("XtreamRepository", "     - IP Público (via REMOTE_ADDR header HTTP)")
        Log.d("XtreamRepository", "     - User-Agent (identificação do app/device)")
        Log.d("XtreamRepository", "     - Referer, Origin e outros headers HTTP padrão")
        
        return mac
    }
    
    /**
     * Obtém o IP local do dispositivo
     */
    private fun getLocalIpAddress(): String {
        // Walks the interfaces and their addresses in enumeration order and returns the first
        // non-loopback IPv4 address. It returns "N/A" when there is none, or when the enumeration
        // throws for any reason.
        return try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress ?: "N/A"
                    }
                }
            }
            "N/A"
        } catch (e: Exception) {
            "N/A"
        }
    }
    
    /**
     * Obtém informações do cliente/assinatura do servidor
     */
    suspend fun getClientInfo(host: String, username: String, password: String): ClientInfo? = withContext(Dispatchers.IO) {
        // The only public fetch that sends no MAC. It returns a ClientInfo only when the HTTP call
        // succeeds, the body and user_info are both present and auth equals 1. Any other outcome,
        // thrown exceptions included, yields null, so callers cannot tell a network failure from
        // rejected credentials.
        try {
            val normalizedHost = normalizeUrl(host)
            val api = createApi(normalizedHost)
            
            val response = api.authenticate(username, password)
            
            if (response.isSuccessful && response.body() != null) {
                val authResponse = response.body()!!
                val userInfo = authResponse.user_info
                
                // An auth value other than 1, or a missing user_info, means the server refused the
                // credentials, and the method returns null rather than a partly filled object.
                if (userInfo != null && userInfo.auth == 1) {
                    Log.d("XtreamRepository", "✅ Informações do cliente obtidas:")
                    Log.d("XtreamRepository", "  Status: ${userInfo.status}")
                    Log.d("XtreamRepository", "  Data de expiração: ${userInfo.exp_date}")
                    Log.d("XtreamRepository", "  Trial: ${userInfo.is_trial}")
                    Log.d("XtreamRepository", "  Conexões ativas: ${userInfo.active_cons}/${userInfo.max_connections}")
                    
                    // Normalizar is_trial: pode ser "1", "0", "true", "false"
                    val isTrialBool = when (userInfo.is_trial?.lowercase()) {
                        "1", "true" -> true
                        "0", "false" -> false
                        else -> false
                    }
                    
                    // Converter strings para Int
                    val activeCons = userInfo.active_cons?.toIntOrNull()
                    // Connection counts arrive as strings. Anything that is not a plain integer,
                    // such as "2.0" or an empty string, becomes null instead of failing the whole
                    // call.
                    val maxCons = userInfo.max_connections?.toIntOrNull()
                    
                    // is_trial has already been reduced to a boolean, and unknown or missing
                    // values count as false.
                    ClientInfo(
                        username = userInfo.username,
                        status = userInfo.status,
                        exp_date = userInfo.exp_date,
                        is_trial = isTrialBool,
                        active_cons = activeCons,
                        max_connections = maxCons,
                        created_at = userInfo.created_at,
                        message = userInfo.message
                    )
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("XtreamRepository", "❌ Erro ao buscar informações do cliente", e)
            null
        }
    }
    
    /**
     * Obtém categorias de canais ao vivo
     */
    suspend fun getLiveCategories(host: String, username: String, password: String): List<XtreamCategory> = withContext(Dispatchers.IO) {
        // The contract is shared by all catalog fetches: a successful response with a body returns
        // that list, an HTTP error or empty body returns an empty list, and any exception is
        // logged and rethrown. loadAllContent depends on that rethrow to abort the whole load.
        try {
            val normalizedHost = normalizeUrl(host)
            val api = createApi(normalizedHost)
            // This is the only catalog call that goes through the logging variant, so the device
            // MAC and local IP are logged once at the start of each full load.
            val rawMac = getMacAddressWithLogs() // Obtém MAC bruto do dispositivo
            val formattedMac = formatMacForUrl(rawMac) // Formata para URL (sem dois pontos)
            
            Log.d("XtreamRepository", "📡 GET getLiveCategories")
            Log.d("XtreamRepository", "  🌐 Host: $host")
            Log.d("XtreamRepository", "  👤 Username: $username")
            Log.d("XtreamRepository", "  🔐 MAC (URL): $formattedMac")
            
            // The server receives the colon-free MAC as a request parameter, not the raw value.
            val response = api.getLiveCategories(username, password, formattedMac)
            Log.d("XtreamRepository", "GET getLiveCategories - Status: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val categories = response.body()!!
                Log.d("XtreamRepository", "✅ Categorias recebidas do servidor: ${categories.size}")
                if (categories.isNotEmpty()) {
                    val firstCat = categories.first()
                    Log.d("XtreamRepository", "Exemplo de categoria: {category_id: '${firstCat.category_id}', category_name: '${firstCat.category_name}', parent_id: ${firstCat.parent_id}}")
                    // Log das primeiras 5 categorias
                    categories.take(5).forEachIndexed { i, cat ->
                        Log.d("XtreamRepository", "  [$i] ${cat.category_name} (ID: ${cat.category_id})")
                    }
                }
                categories
            } else {
                Log.e("XtreamRepository", "❌ Erro na resposta getLiveCategories: ${response.code()} - ${response.message()}")
                // Reading errorBody consumes the response body. Only its first 200 characters are
                // logged, to keep large error pages out of logcat.
                val errorBody = response.errorBody()?.string()
                Log.e("XtreamRepository", "Error body: ${errorBody?.take(200)}")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("XtreamRepository", "❌ Erro ao buscar categorias ao vivo", e)
            e.printStackTrace()
            // Rethrown so the caller sees network and parsing failures, unlike HTTP error codes,
            // which become an empty list above.
            throw e
        }
    }
    
    /**
     * Obtém lista de streams ao vivo
     * Não filtra streams por category_id
     */
    suspend fun getLiveStreams(host: String, username: String, password: String): List<XtreamStream> = withContext(Dispatchers.IO) {
        // Returns every live stream the account can see, unfiltered. loadAllContent later keeps
        // only the streams whose category_id belongs to a live category.
        try {
            val normalizedHost = normalizeUrl(host)
            val api = createApi(normalizedHost)
            val mac = formatMacForUrl(getMacAddress())
            
            // IMPORTANTE: Não passar category_id - queremos todos os streams
            Log.d("XtreamRepository", "📡 GET getLiveStreams")
            Log.d("XtreamRepository", "  Host: $host")
            Log.d("XtreamRepository", "  MAC: $mac")
            
            // No category_id is passed, so the server returns its whole live list in one response.
            val response = api.getLiveStreams(username, password, mac)
            Log.d("XtreamRepository", "GET getLiveStreams - Status: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val streams = response.body()!!
                Log.d("XtreamRepository", "✅ Streams recebidos do servidor: ${streams.size}")
                Log.d("XtreamRepository", "🔗 URL base: $normalizedHost")
                if (streams.isNotEmpty()) {
                    val firstStream = streams.first()
                    Log.d("XtreamRepository", "Exemplo de stream: {stream_id: ${firstStream.stream_id}, name: '${firstStream.name}', category_id: '${firstStream.category_id}'}")
                    
                    // Agrupar streams por category_id para debug
                    val streamsByCategory = streams.groupBy { it.category_id }
                    Log.d("XtreamRepository", "📁 Streams agrupados por category_id: ${streamsByCategory.size} categorias")
                    streamsByCategory.entries.take(10).forEach { (catId, streamList) ->
                        Log.d("XtreamRepository", "  - category_id '$catId': ${streamList.size} streams")
                    }
                }
                streams
            } else {
                Log.e("XtreamRepository", "❌ Erro na resposta: ${response.code()} - ${response.message()}")
                val errorBody = response.errorBody()?.string()
                Log.e("XtreamRepository", "Error body: ${errorBody?.take(200)}")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("XtreamRepository", "❌ Erro ao buscar canais ao vivo", e)
            e.printStackTrace()
            throw e
        }
    }
    
    /**
     * Obtém categorias de VOD (filmes)
     */
    suspend fun getVodCategories(host: String, username: String, password: String): List<XtreamCategory> = withContext(Dispatchers.IO) {
        // Same contract as getLiveCategories: an empty list on an HTTP error, and a rethrow on
        // exceptions.
        try {
            val normalizedHost = normalizeUrl(host)
            val api = createApi(normalizedHost)
            val mac = formatMacForUrl(getMacAddress())
            
            val response = api.getVodCategories(username, password, mac)
            
            if (response.isSuccessful && response.body() != null) {
                response.body()!!
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            android.util.Log.e("XtreamRepository", "Erro ao buscar categorias VOD", e)
            throw e
        }
    }
    
    /**
     * Obtém lista de filmes (VOD streams)
     * Não filtra streams por category_id
     */
    suspend fun getVodStreams(host: String, username: String, password: String): List<Movie> = withContext(Dispatchers.IO) {
        // Maps each VOD stream into a Movie with a ready-to-play URL, a title with the year
        // removed and a best-effort "added" timestamp. It returns an empty list on an HTTP error
        // and rethrows exceptions.
        try {
            val normalizedHost = normalizeUrl(host)
            val api = createApi(normalizedHost)
            val mac = formatMacForUrl(getMacAddress())
            
            // IMPORTANTE: Não passar category_id - queremos todos os streams
            val response = api.getVodStreams(username, password, mac)
            
            if (response.isSuccessful && response.body() != null) {
                val vodStreams = response.body()!!
                android.util.Log.d("XtreamRepository", "🎬 VOD streams recebidos: ${vodStreams.size}")
                // The playback URL carries the MAC exactly as DeviceInfo returns it, colons
                // included, while the API request above sends the colon-free form.
                val rawMac = getMacAddress()
                var loggedDates = 0
                
                // Logs the raw date fields of the first five streams so the fallback chain below
                // can be checked against real server data.
                vodStreams.take(5).forEach { stream ->
                    Log.d(
                        "XtreamRepository",
                        "VOD sample id=${stream.stream_id} added=${stream.added} added_at=${stream.added_at} created_at=${stream.created_at} release_date=${stream.release_date} releaseDate=${stream.releaseDate}"
                    )
                }
                
                // The first "(dddd)" group in the name becomes the year, and every such group is
                // then removed. For example, "Name (1234)" gives title "Name" and year 1234. With
                // two groups, the first one supplies the year and both are stripped.
                vodStreams.map { stream ->
                    val name = stream.name ?: "Filme sem nome"
                    // Extrair ano do nome se houver (padrão: (2023))
                    val year = Regex("""\((\d{4})\)""").find(name)?.groupValues?.get(1)?.toIntOrNull()
                    val cleanName = if (year != null) {
                        name.replace(Regex("""\(\d{4}\)"""), "").trim()
                    } else {
                        name
                    }
                    
                    // Construir streamUrl com MAC address
                    val streamUrl = "$normalizedHost/movie/$username/$password/${stream.stream_id}.${stream.container_extension ?: "mp4"}?mac=$rawMac"

                    // The first field that parses wins, in the order added, added_at, created_at,
                    // release_date, releaseDate. If none parses, addedAt stays null.
                    val addedAt = parseDateToMillis(stream.added)
                        ?: parseDateToMillis(stream.added_at)
                        ?: parseDateToMillis(stream.created_at)
                        ?: parseDateToMillis(stream.release_date)
                        ?: parseDateToMillis(stream.releaseDate)
                    // The counter limits this log line to the first five mapped movies, regardless
                    // of the size of the catalog.
                    if (loggedDates < 5) {
                        Log.d("XtreamRepository", "VOD parsed id=${stream.stream_id} => addedAt=${addedAt}")
                        loggedDates++
                    }
                    
                    // The rating prefers the string "rating" parsed as a Double. Otherwise
                    // rating_5based is doubled, so 4.5 becomes 9.0. When both are missing, the
                    // rating is null.
                    Movie(
                        id = stream.stream_id.toString(),
                        title = cleanName,
                        year = year,
                        posterUrl = stream.stream_icon?.takeIf { it.isNotBlank() },
                        rating = stream.rating?.toDoubleOrNull() ?: stream.rating_5based?.let { it * 2.0 },
                        genres = emptyList(),
                        null,
                        streamUrl = streamUrl,
                        category = stream.category_id ?: "",
                        isFavorite = false,
                        addedAt = addedAt,
                        null
                    )
                }
            } else {
                // An HTTP failure or an empty body yields no movies, while exceptions are rethrown
                // below.
                emptyList()
            }
        } catch (e: Exception) {
            android.util.Log.e("XtreamRepository", "Erro ao buscar filmes", e)
            throw e
        }
    }

    /**
     * Obtém detalhes completos de um VOD
     */
    suspend fun getVodInfo(host: String, username: String, password: String, vodId: String): XtreamVodInfoResponse? = withContext(Dispatchers.IO) {
        // Unlike the catalog fetches, this returns null both on an HTTP error and on any
        // exception, so a failed detail lookup never propagates. A successful response with no
        // body also gives null.
        try {
            val normalizedHost = normalizeUrl(host)
            val api = createApi(normalizedHost)
            val mac = formatMacForUrl(getMacAddress())

            val response = api.getVodInfo(username, password, mac, vodId)
            if (response.isSuccessful) {
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            android.util.Log.e("XtreamRepository", "Erro ao buscar detalhes do VOD", e)
            null
        }
    }
    
    /**
     * Obtém categorias de séries
     */
    suspend fun getSeriesCategories(host: String, username: String, password: String): List<XtreamCategory> = withContext(Dispatchers.IO) {
        // Same contract as the other category fetches: an empty list on an HTTP error and a
        // rethrow on exceptions.
        try {
            val normalizedHost = normalizeUrl(host)
            val api = createApi(normalizedHost)
            val mac = formatMacForUrl(getMacAddress())
            
            val response = api.getSeriesCategories(username, password, mac)
            
            if (response.isSuccessful && response.body() != null) {
                response.body()!!
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            android.util.Log.e("XtreamRepository", "Erro ao buscar categorias de séries", e)
            throw e
        }
    }
    
    /**
     * Obtém lista de séries
     */
    suspend fun getSeries(host: String, username: String, password: String): List<Series> = withContext(Dispatchers.IO) {
        // Series are returned without episodes, which getSeriesInfo loads on demand for a single
        // series id. The year is extracted and stripped from the name exactly as for movies.
        try {
            val normalizedHost = normalizeUrl(host)
            val api = createApi(normalizedHost)
            val mac = formatMacForUrl(getMacAddress())
            
            val response = api.getSeries(username, password, mac)
            
            if (response.isSuccessful && response.body() != null) {
                // Unlike movies, the rating here is rating_5based as is, not doubled. A missing
                // category becomes "Geral" instead of an empty string.
                response.body()!!.map { series ->
                    val name = series.name ?: "Série sem nome"
                    // Extrair ano do nome se houver (padrão: (2023))
                    val year = Regex("""\((\d{4})\)""").find(name)?.groupValues?.get(1)?.toIntOrNull()
                    val cleanName = if (year != null) {
                        name.replace(Regex("""\(\d{4}\)"""), "").trim()
                    } else {
                        name
                    }
                    
                    Series(
                        id = series.series_id.toString(),
                        title = cleanName,
                        year = year,
                        posterUrl = series.cover?.takeIf { it.isNotBlank() },
                        rating = series.rating_5based,
                        description = series.plot,
                        category = series.category_id ?: "Geral",
                        isFavorite = false,
                        episodes = emptyList() // Temporadas serão carregadas separadamente
                    )
                }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            android.util.Log.e("XtreamRepository", "Erro ao buscar séries", e)
            throw e
        }
    }
    
    /**
     * Parse de episódios a partir do JSON "episodes" de get_series_info.
     * Formato esperado: { "seasonNum": [ { episode_id, episode_num, season_number, title, container_extension, info?: { movie_image } }, ... ] }
     */
    private fun parseEpisodesFromJson(
        episodesJson: JsonElement?,
        normalizedHost: String,
        username: String,
        password: String,
        mac: String
    ): List<Episode> {
        // Accepts two shapes: an object keyed by season number, whose values are arrays or objects
        // of episodes, or a flat array of episodes. Any other JSON yields an empty list.
        // Exceptions are caught at the end, so whatever was parsed before the failure is still
        // returned.
        if (episodesJson == null) return emptyList()
        val out = mutableListOf<Episode>()
        try {
            when {
                episodesJson.isJsonObject -> {
                    // A season key that is not an integer is filed under season 0.
                    for ((seasonStr, epsEl) in episodesJson.asJsonObject.entrySet()) {
                        val seasonNum = seasonStr.toIntOrNull() ?: 0
                        if (!epsEl.isJsonArray) {
                            // In the object form, entries are sorted by numeric key, and keys that
                            // are not numbers sort last. Since sortedWith is stable, those keep
                            // their original order. For example, keys "10", "2" and "x" come out
                            // as "2", "10", "x". The episode number is episode_num when present,
                            // otherwise the 1-based position after sorting.
                            if (epsEl.isJsonObject) {
                                // Episódios podem vir como objeto chaveado por número de episódio
                                val episodeEntries = epsEl.asJsonObject.entrySet()
                                    .sortedWith(Comparator { a, b ->
                                        val an = a.key.toIntOrNull() ?: Int.MAX_VALUE
                                        val bn = b.key.toIntOrNull() ?: Int.MAX_VALUE
                                        an.compareTo(bn)
                                    })
                                episodeEntries.forEachIndexed { idx, entry ->
                                    val epEl = entry.value
                                    val parsedEp = parseEpisodeElement(epEl, seasonNum, idx + 1)
                                    if (parsedEp != null) {
                                        out.add(toAppEpisode(parsedEp, seasonNum, parsedEp.episode_num ?: (idx + 1), normalizedHost, username, password, mac))
                                    }
                                }
                            }
                            continue
                        }
                        // In the array form, the episode number is always the 1-based position in
                        // the array, whatever episode_num says.
                        epsEl.asJsonArray.forEachIndexed { idx, ep ->
                            val parsedEp = parseEpisodeElement(ep, seasonNum, idx + 1)
                            if (parsedEp != null) {
                                out.add(toAppEpisode(parsedEp, seasonNum, idx + 1, normalizedHost, username, password, mac))
                            }
                        }
                    }
                }
                // In a flat array, the season comes from season_number, defaulting to 1. A missing
                // episode_num is replaced by the count of episodes already added to that season
                // plus one, so two unnumbered season-1 entries become episodes 1 and 2.
                episodesJson.isJsonArray -> {
                    episodesJson.asJsonArray.forEach { el ->
                        val parsed = parseEpisodeElement(el, null, null)
                        if (parsed != null) {
                            val sn = parsed.season_number ?: 1
                            val en = parsed.episode_num ?: out.count { it.season == sn }.plus(1)
                            out.add(toAppEpisode(parsed, sn, en, normalizedHost, username, password, mac))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("XtreamRepository", "Erro ao parsear episódios (JSON)", e)
        }
        return out
    }

    /**
     * Returns null when Gson cannot map the element to XtreamEpisode, so the caller skips that one
     * entry and carries on with its siblings.
     */
    private fun parseEpisodeElement(
        el: JsonElement,
        seasonFallback: Int?,
        episodeNumFallback: Int?
    ): XtreamEpisode? {
        return try {
            gson.fromJson(el, XtreamEpisode::class.java)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The episode id is episode_id, then id, then "". The URL is built even with an empty id, but
     * the Episode id then falls back to "s{season}e{episode}", for example "s2e5". A missing
     * container extension defaults to "mp4", and a missing title becomes "Episódio N".
     */
    private fun toAppEpisode(
        apiEpisode: XtreamEpisode,
        season: Int,
        episodeNum: Int,
        normalizedHost: String,
        username: String,
        password: String,
        mac: String
    ): Episode {
        val episodeId = apiEpisode.episode_id ?: apiEpisode.id ?: ""
        val ext = apiEpisode.container_extension ?: "mp4"
        val streamUrl = "$normalizedHost/series/$username/$password/$episodeId.$ext?mac=$mac"
        return Episode(
            id = episodeId.ifEmpty { "s${season}e${episodeNum}" },
            title = apiEpisode.title ?: "Episódio $episodeNum",
            season = season,
            episode = episodeNum,
            streamUrl = streamUrl,
            thumbnailUrl = apiEpisode.info?.movie_image
        )
    }

    /**
     * Makes one request with the MAC and, if it fails or has no body, one more without it. The
     * parsed episodes are returned, or an empty list on failure. Exceptions are not caught here,
     * so they reach getSeriesInfo, which ends its retries.
     */
    private suspend fun requestSeriesEpisodes(
        host: String,
        username: String,
        password: String,
        seriesId: String
    ): List<Episode> {
        val normalizedHost = normalizeUrl(host)
        val api = createApi(normalizedHost)
        val mac = formatMacForUrl(getMacAddress())
        // The MAC here is the colon-free form, and it is also the one written into every episode
        // URL below.
        var response = api.getSeriesInfo(username, password, mac, seriesId)
        // Fallback: nova tentativa sem MAC.
        if (!response.isSuccessful || response.body() == null) {
            Log.w(
                "XtreamRepository",
                "⚠️ getSeriesInfo falhou com MAC (status=${response.code()}). Tentando sem MAC..."
            )
            // After this fallback, the response checked below is whichever of the two calls ran
            // last.
            response = api.getSeriesInfoNoMac(username, password, seriesId)
        }
        val detail = response.body()
        if (response.isSuccessful && detail != null) {
            // Episode URLs keep the mac parameter even when only the request without the MAC
            // succeeded.
            val episodes = parseEpisodesFromJson(detail.episodes, normalizedHost, username, password, mac)
            // Tells apart a response that had an episodes field which parsed to nothing from one
            // that had no episodes field at all.
            if (episodes.isEmpty() && detail.episodes != null) {
                Log.w(
                    "XtreamRepository",
                    "⚠️ getSeriesInfo: API respondeu mas episódios parseados=0 (formato diferente?)"
                )
            } else {
                Log.d("XtreamRepository", "✅ Episódios carregados: ${episodes.size} para série $seriesId")
            }
            return episodes
        }
        Log.e("XtreamRepository", "❌ getSeriesInfo falhou (status=${response.code()})")
        return emptyList()
    }

    /**
     * Obtém informações completas de uma série (incluindo episódios) com retry
     */
    suspend fun getSeriesInfo(host: String, username: String, password: String, seriesId: String): List<Episode> = withContext(Dispatchers.IO) {
        try {
            var episodes = requestSeriesEpisodes(host, username, password, seriesId)
            // Each delay runs only while the list is still empty. Later entries in the list are
            // skipped without waiting once an attempt succeeds.
            val retryDelays = listOf(400L, 800L, 1200L)
            retryDelays.forEachIndexed { _, waitMs ->
                if (episodes.isEmpty()) {
                    Log.w("XtreamRepository", "⚠️ getSeriesInfo vazio, nova tentativa em ${waitMs}ms...")
                    delay(waitMs)
                    episodes = requestSeriesEpisodes(host, username, password, seriesId)
                }
            }
            episodes
        } catch (e: Exception) {
            android.util.Log.e("XtreamRepository", "Erro ao buscar informações da série", e)
            // Any exception, in the first attempt or in a retry, ends the method with an empty
            // list instead of propagating.
            emptyList()
        }
    }
    
    /**
     * Obtém guia de EPG XMLTV do servidor
     */
    suspend fun getEpgXmltv(host: String, username: String, password: String, channels: List<Channel>): Map<String, List<XtreamEpgEntry>> = withContext(Dispatchers.IO) {
        // Never throws for network or parse problems: an HTTP error, a body that does not look
        // like XMLTV, or any exception all give an empty map. A successful result maps channel.id
        // to its sorted guide entries.
        try {
            val normalizedHost = normalizeUrl(host)
            val api = createApi(normalizedHost)
            val mac = formatMacForUrl(getMacAddress())
            
            Log.d("XtreamRepository", "📡 GET getXmltv")
            Log.d("XtreamRepository", "  🌐 Host: $host (normalizado: $normalizedHost)")
            Log.d("XtreamRepository", "  👤 Username: $username")
            Log.d("XtreamRepository", "  🔐 MAC (formatado): $mac")
            
            val response = api.getXmltv(username, password, mac)
            Log.d("XtreamRepository", "GET getXmltv - Status: ${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                // The whole guide body is read into a single String before parsing, so memory use
                // grows with the size of the guide.
                val xmlContent = response.body()!!.string()
                Log.d("XtreamRepository", "✅ Resposta XMLTV recebida (${xmlContent.length} caracteres)")
                
                // Verificar se o conteúdo parece ser XML
                if (xmlContent.contains("<programme", ignoreCase = true) || xmlContent.contains("<channel", ignoreCase = true)) {
                    parseXmltv(xmlContent, channels)
                } else {
                    Log.w("XtreamRepository", "⚠️ Resposta não parece ser XML válido. Primeiros 500 caracteres:")
                    Log.w("XtreamRepository", xmlContent.take(500))
                    emptyMap()
                }
            } else {
                Log.e("XtreamRepository", "❌ Erro na resposta getXmltv: ${response.code()} - ${response.message()}")
                // Reading the error body has its own try, so a failure there still ends in the
                // empty map below instead of reaching the outer catch.
                try {
                    val errorBody = response.errorBody()?.string()
                    Log.e("XtreamRepository", "Error body: ${errorBody?.take(500)}")
                } catch (e: Exception) {
                    Log.e("XtreamRepository", "Erro ao ler error body", e)
                }
                emptyMap()
            }
        } catch (e: Exception) {
            Log.e("XtreamRepository", "❌ Erro ao buscar EPG XMLTV", e)
            e.printStackTrace()
            emptyMap()
        }
    }
    
    /**
     * Converte formato XMLTV (YYYYMMDDHHMMSS +0000) para formato legível
     */
    private fun formatXmltvTime(xmltvTime: String?): String? {
        // Keeps only the first 14 characters and reformats them. For example, "12345678901234
        // +0000" becomes "1234-56-78 90:12:34". The zone offset is dropped and the digits are not
        // checked. Input shorter than 14 characters gives null, and the caller then discards the
        // programme.
        if (xmltvTime == null || xmltvTime.length < 14) return null
        
        return try {
            // Formato XMLTV: YYYYMMDDHHMMSS +0000 ou YYYYMMDDHHMMSS (apenas os primeiros 14 caracteres importam)
            val timeStr = xmltvTime.take(14) // Garantir que temos exatamente 14 caracteres
            if (timeStr.length != 14) return null
            
            val year = timeStr.substring(0, 4)
            val month = timeStr.substring(4, 6)
            val day = timeStr.substring(6, 8)
            val hour = timeStr.substring(8, 10)
            val minute = timeStr.substring(10, 12)
            val second = timeStr.substring(12, 14)
            
            // Formato: YYYY-MM-DD HH:MM:SS
            "$year-$month-$day $hour:$minute:$second"
        } catch (e: Exception) {
            Log.w("XtreamRepository", "⚠️ Erro ao formatar tempo XMLTV: $xmltvTime", e)
            null
        }
    }
    
    /**
     * Parser XMLTV
     */
    internal fun parseXmltv(xmlContent: String, channels: List<Channel>): Map<String, List<XtreamEpgEntry>> {
        // Streams through the XML with a pull parser, holding the fields of the programme
        // currently open and emitting one entry at its end tag. Each entry is matched first by
        // exact EPG id, then by normalized EPG id, then by normalized channel name. An exception
        // stops parsing but still returns what was mapped so far.
        val epgMap = mutableMapOf<String, MutableList<XtreamEpgEntry>>()
        
        try {
            val factory = XmlPullParserFactory.newInstance()
            // Namespace handling is off, so tag names are compared as plain local text such as
            // "programme".
            factory.isNamespaceAware = false
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xmlContent))
            
            var eventType = parser.eventType
            // currentChannelId is filled from the attributes of both channel and programme tags,
            // but it is read only when a programme closes.
            var currentChannelId: String? = null
            var currentElement: String? = null
            var programmeTitle: String? = null
            var programmeDesc: String? = null
            var programmeStart: String? = null
            var programmeStop: String? = null
            var programmesMapped = 0
            var programmesNotMapped = 0
            var totalProgrammesFound = 0 // Contador total de programas encontrados no XMLTV
            var loggedEpgLines = 0 // Limita as linhas de log do mapeamento
            
            // Criar mapeamento de EPG ID para Channel ID
            // IMPORTANTE: O XMLTV usa epg_channel_id como identificador, mas precisamos mapear para channel.id
            // Filtrar canais sem epgChannelId para evitar mapeamentos incorretos
            val channelsWithEpgId = channels.filter { it.epgChannelId != null && it.epgChannelId.isNotBlank() }
            
            // Criar mapeamento epgChannelId -> lista de canais (Pode haver múltiplos canais com mesmo epg_channel_id)
            val epgIdToChannels = channelsWithEpgId.groupBy { it.epgChannelId!! }
            // A second index on the normalized EPG id catches ids that differ only in case,
            // punctuation or quality suffixes. For example, "Sport1.HD" normalizes to "sport1".
            val epgIdNormalizedToChannels = channelsWithEpgId.groupBy { normalizeName(it.epgChannelId!!) }
            
            // Criar mapeamento auxiliar por nome (fallback) - normalizado
            val channelNameToChannel = channels.associateBy { 
                // associateBy keeps the last channel for each normalized name, so channels whose
                // names normalize to the same text collapse into one entry for the name-based
                // fallback.
                normalizeName(it.name)
            }
            
            Log.d("XtreamRepository", "📋 Mapeamento EPG IDs: ${epgIdToChannels.size} epgChannelIds únicos, ${channelsWithEpgId.size} canais com epgChannelId")
            
            // AVISO: Se não houver canais com epgChannelId, o mapeamento EPG não funcionará
            if (channelsWithEpgId.isEmpty()) {
                Log.w("XtreamRepository", "⚠️ ATENÇÃO: Nenhum canal tem epgChannelId preenchido!")
                Log.w("XtreamRepository", "  Isso significa que o EPG não pode ser mapeado aos canais.")
                Log.w("XtreamRepository", "  Verifique se a API está retornando epg_channel_id nos streams.")
            }
            
            // Log dos primeiros canais para debug
            Log.d("XtreamRepository", "📋 Primeiros 10 canais com epgChannelId:")
            channelsWithEpgId.take(10).forEach { channel ->
                Log.d("XtreamRepository", "  - Channel ID: ${channel.id}, Name: ${channel.name}, EPG ID: ${channel.epgChannelId}")
            }
            
            // Log do mapeamento de epgChannelId -> channel.id
            Log.d("XtreamRepository", "📋 Mapeamento epgChannelId -> channel.id (primeiros 10):")
            epgIdToChannels.entries.take(10).forEach { (epgId, channelsForId) ->
                if (channelsForId.size == 1) {
                    Log.d("XtreamRepository", "  - EPG ID '$epgId' -> Channel ID '${channelsForId.first().id}' (${channelsForId.first().name})")
                } else {
                    Log.d("XtreamRepository", "  - EPG ID '$epgId' -> ${channelsForId.size} canais: ${channelsForId.take(3).joinToString(", ") { "${it.id} (${it.name})" }}")
                }
            }
            
            // Every event passes through this loop. parser.next() at the bottom advances it, and
            // END_DOCUMENT ends it.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // For TEXT events, getName returns null, so tagName is meaningful only for start
                // and end tags.
                val tagName = parser.name
                
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // currentElement is set by any start tag, so the TEXT branch below uses
                        // text only when the innermost open tag is title or desc.
                        currentElement = tagName
                        when (tagName) {
                            "channel" -> {
                                currentChannelId = parser.getAttributeValue(null, "id")
                            }
                            "programme" -> {
                                currentChannelId = parser.getAttributeValue(null, "channel")
                                programmeStart = parser.getAttributeValue(null, "start")
                                programmeStop = parser.getAttributeValue(null, "stop")
                                programmeTitle = null
                                programmeDesc = null
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        // Whitespace-only text between tags is ignored, which keeps indentation
                        // from overwriting a title.
                        val text = parser.text.trim()
                        if (text.isNotBlank()) {
                            when (currentElement) {
                                "title" -> {
                                    // If a programme has several title elements, for example one
                                    // per language, the last non-blank one wins.
                                    programmeTitle = text
                                }
                                "desc" -> {
                                    programmeDesc = text
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (tagName) {
                            "programme" -> {
                                // A programme needs a channel reference, a title and both time
                                // attributes. Missing any of them, it is dropped without being
                                // counted.
                                if (currentChannelId != null && programmeTitle != null && programmeStart != null && programmeStop != null) {
                                    // IMPORTANTE: currentChannelId do channel attribute é geralmente o epg_channel_id
                                    // Mas pode ser que seja diferente se o servidor usar formato diferente
                                    val channelIdFromXmltv: String = currentChannelId!!
                                    
                                    // Estatística: contar TODOS os programas encontrados no XMLTV
                                    totalProgrammesFound++
                                    
                                    // Criar entrada EPG
                                    val startTime = formatXmltvTime(programmeStart)
                                    val endTime = formatXmltvTime(programmeStop)
                                    
                                    // If either time has fewer than 14 characters, the programme
                                    // is dropped even though it was counted as found.
                                    if (startTime != null && endTime != null) {
                                        // The empty channelId is only a template. Each matched
                                        // channel gets its own copy carrying its id, so a
                                        // programme shared by several channels is stored once per
                                        // channel.
                                        val epgEntry = XtreamEpgEntry(
                                            title = programmeTitle!!,
                                            start = startTime,
                                            end = endTime,
                                            description = programmeDesc,
                                            channelId = ""
                                        )
                                        
                                        // IMPORTANTE: O channelIdFromXmltv é geralmente o epg_channel_id do stream
                                        // Mas precisamos mapear para channel.id (stream_id)
                                        var targetChannels = epgIdToChannels[channelIdFromXmltv] ?: emptyList()
                                        
                                        // Se não encontrou, tentar pelo ID normalizado
                                        if (targetChannels.isEmpty()) {
                                            // Reached only when the exact EPG id has no channels.
                                            // The normalized lookup can then match ids that differ
                                            // in case, punctuation or "hd"-style suffixes.
                                            val normalizedRef = normalizeName(channelIdFromXmltv)
                                            targetChannels = epgIdNormalizedToChannels[normalizedRef] ?: emptyList()
                                        }
                                        
                                        // Se houver múltiplos canais para este epg_channel_id (ex: HD e SD),
                                        // tentar match por nome como desempate
                                        if (targetChannels.size > 1) {
                                             // Tie-break for several channels sharing one EPG id:
                                             // the first channel whose normalized name contains,
                                             // or is contained in, the normalized programme title
                                             // wins. With no such channel, the programme goes to
                                             // every channel in the group. An empty normalized
                                             // title or name matches nothing.
                                             val normalizedProgTitle = normalizeName(programmeTitle!!)
                                             val bestMatch = targetChannels.find { 
                                                 val normChName = normalizeName(it.name)
                                                 normalizedProgTitle.isNotEmpty() && normChName.isNotEmpty() &&
                                                     (normalizedProgTitle.contains(normChName) || normChName.contains(normalizedProgTitle))
                                             }
                                             if (bestMatch != null) {
                                                 targetChannels = listOf(bestMatch)
                                             }
                                        }
                                        
                                        // An entry is added to every channel left in
                                        // targetChannels, so without a name tie-break, HD and SD
                                        // variants that share an EPG id all receive the same
                                        // programme.
                                        if (targetChannels.isNotEmpty()) {
                                            // Mapear EPG ID para todos os Channel IDs correspondentes
                                            targetChannels.forEach { channel ->
                                                val epgEntryWithCorrectId = epgEntry.copy(channelId = channel.id)
                                                epgMap.getOrPut(channel.id) { mutableListOf() }.add(epgEntryWithCorrectId)
                                                programmesMapped++
                                                
                                                if (loggedEpgLines < 10) {
                                                    Log.d("XtreamRepository", "✅ EPG [${epgMap[channel.id]?.size ?: 0}]: EPG ID '$channelIdFromXmltv' -> Channel ID '${channel.id}' (${channel.name}) - '${programmeTitle}'")
                                                    loggedEpgLines++
                                                }
                                            }
                                        } else {
                                            // Fallback: comparar o EPG ID normalizado com os nomes normalizados dos canais
                                            val normalizedId = normalizeName(channelIdFromXmltv)
                                            // The fallback takes the first channel, in channel
                                            // list order, whose normalized name contains, or is
                                            // contained in, the normalized XMLTV channel id. An
                                            // empty normalized name or id matches nothing.
                                            val matchedChannel = channelNameToChannel.entries.firstOrNull { (channelName, _) ->
                                                normalizedId.isNotEmpty() && channelName.isNotEmpty() &&
                                                    (normalizedId.contains(channelName) || channelName.contains(normalizedId))
                                            }
                                            
                                            // The name fallback assigns a programme to at most one
                                            // channel.
                                            if (matchedChannel != null) {
                                                val channel = matchedChannel.value
                                                val epgEntryWithCorrectId = epgEntry.copy(channelId = channel.id)
                                                epgMap.getOrPut(channel.id) { mutableListOf() }.add(epgEntryWithCorrectId)
                                                programmesMapped++
                                                
                                                if (loggedEpgLines < 10) {
                                                    Log.d("XtreamRepository", "✅ EPG [fallback id->nome] [${epgMap[channel.id]?.size ?: 0}]: EPG ID '$channelIdFromXmltv' -> Channel ID '${channel.id}' (${channel.name}) - '${programmeTitle}'")
                                                    loggedEpgLines++
                                                }
                                            } else {
                                                // Only the first five unmapped programmes are
                                                // logged, and only while the overall cap of ten log
                                                // lines has not been reached. The counter itself
                                                // keeps counting.
                                                programmesNotMapped++
                                                if (programmesNotMapped <= 5 && loggedEpgLines < 10) {
                                                    Log.w("XtreamRepository", "⚠️ EPG ID '$channelIdFromXmltv' não encontrado no mapeamento (programa: '$programmeTitle')")
                                                    // Tentar encontrar canais similares para debug
                                                    val similarEpgIds = epgIdToChannels.keys.filter { 
                                                        it.contains(channelIdFromXmltv, ignoreCase = true) || channelIdFromXmltv.contains(it, ignoreCase = true)
                                                    }.take(3)
                                                    if (similarEpgIds.isNotEmpty()) {
                                                        Log.d("XtreamRepository", "  💡 Chaves similares encontradas: ${similarEpgIds.joinToString(", ")}")
                                                    }
                                                    loggedEpgLines++
                                                }
                                            }
                                        }
                                    }
                                }
                                // Every programme field is cleared when a programme closes, so a
                                // later programme that lacks a title or time cannot inherit values
                                // from the one before.
                                currentChannelId = null
                                currentElement = null
                                programmeTitle = null
                                programmeDesc = null
                                programmeStart = null
                                programmeStop = null
                            }
                            "title", "desc" -> {
                                // Clearing currentElement when title or desc closes stops text
                                // that follows in the same programme from overwriting them.
                                currentElement = null
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
            
            // Ordenar programas por start time para cada canal
            epgMap.values.forEach { list ->
                if (list.size > 1) {
                    // Plain string comparison gives time order because formatXmltvTime always
                    // produces fixed-width "YYYY-MM-DD HH:MM:SS". Since offsets were dropped,
                    // entries are ordered by their written clock time.
                    list.sortWith(Comparator { a, b -> a.start.compareTo(b.start) })
                }
            }
            
            val totalPrograms = epgMap.values.sumOf { it.size }
            Log.d("XtreamRepository", "✅ Parse XMLTV concluído:")
            Log.d("XtreamRepository", "  📋 Programas encontrados no XMLTV: $totalProgrammesFound")
            Log.d("XtreamRepository", "  ✅ Programas mapeados para canais: $programmesMapped")
            Log.d("XtreamRepository", "  ❌ Programas não mapeados: $programmesNotMapped")
            Log.d("XtreamRepository", "  📺 Canais com EPG: ${epgMap.size}")
            Log.d("XtreamRepository", "  📋 Total de programas: $totalPrograms")
            Log.d("XtreamRepository", "  📋 Total de canais disponíveis: ${channels.size}")
            Log.d("XtreamRepository", "  📋 Canais com epgChannelId: ${channelsWithEpgId.size}")
            
            // AVISO CRÍTICO se programas foram encontrados mas nenhum foi mapeado
            if (totalProgrammesFound > 0 && programmesMapped == 0) {
                Log.e("XtreamRepository", "❌ PROBLEMA CRÍTICO: Encontrados $totalProgrammesFound programas no XMLTV mas nenhum foi mapeado!")
                Log.e("XtreamRepository", "  Isso indica que os IDs do XMLTV não correspondem aos epgChannelId dos canais.")
                Log.e("XtreamRepository", "  Verifique se os canais têm epgChannelId preenchido corretamente.")
            }
            
            // Log dos primeiros 5 canais com EPG
            epgMap.entries.take(5).forEach { (channelId, programs) ->
                val channel = channels.find { it.id == channelId }
                val channelName = channel?.name ?: "Desconhecido"
                val epgId = channel?.epgChannelId ?: "N/A"
                Log.d("XtreamRepository", "  - Channel ID '$channelId' (EPG ID: '$epgId', Name: '$channelName'): ${programs.size} programas")
                if (programs.isNotEmpty()) {
                    Log.d("XtreamRepository", "    Primeiro programa: ${programs.first().title} (${programs.first().start})")
                }
            }
            
            // Verificar se há canais com EPG ID que não receberam programas
            val channelsWithEpgButNoPrograms = channels.filter { 
                // Lists channels that had an EPG id but ended with no programmes, for diagnostics
                // only.
                it.epgChannelId != null && it.epgChannelId.isNotBlank() && !epgMap.containsKey(it.id)
            }
            if (channelsWithEpgButNoPrograms.isNotEmpty()) {
                Log.w("XtreamRepository", "  ⚠️ Canais com epgChannelId mas sem EPG: ${channelsWithEpgButNoPrograms.size}")
                channelsWithEpgButNoPrograms.take(10).forEach { channel ->
                    Log.w("XtreamRepository", "    - Channel ID '${channel.id}', EPG ID '${channel.epgChannelId}', Name: '${channel.name}'")
                }
                Log.w("XtreamRepository", "  💡 Possíveis causas:")
                Log.w("XtreamRepository", "    1. O XMLTV não contém programas para estes canais")
                Log.w("XtreamRepository", "    2. O epgChannelId do canal não corresponde ao ID no XMLTV")
                Log.w("XtreamRepository", "    3. O formato do XMLTV pode estar diferente do esperado")
                
                val epgIdsInXmltv = mutableSetOf<String>()
            }
            
            // Resumo estatístico
            Log.d("XtreamRepository", "📊 Estatísticas finais do EPG:")
            Log.d("XtreamRepository", "  - Canais com EPG: ${epgMap.size} de ${channels.size} canais totais")
            Log.d("XtreamRepository", "  - Total de programas: $totalPrograms")
            // This is integer division, so the average is truncated, and it is 0 when no channel
            // has any programmes.
            Log.d("XtreamRepository", "  - Média de programas por canal: ${if (epgMap.isNotEmpty()) totalPrograms / epgMap.size else 0}")
            
        } catch (e: Exception) {
            Log.e("XtreamRepository", "❌ Erro ao parsear XMLTV", e)
            e.printStackTrace()
        }
        
        // On an exception, this returns whatever programmes were mapped before it happened. The
        // lists may then be unsorted, since sorting runs only after the loop completes.
        return epgMap
    }
    
    /**
     * Normaliza nome de canal para comparação fuzzy
     */
    private fun normalizeName(name: String): String {
        // Lowercases the name, strips every character outside a–z and 0–9, then removes every
        // occurrence of "fhd", "uhd", "hd", "h265" and "4k" wherever they appear. For example,
        // "Channel FHD" becomes "channel". "fhd" is removed before "hd" so that no stray "f" is
        // left behind. Accented letters are removed too, so "Ação" becomes "ao".
        return name.lowercase()
            .replace(Regex("[^a-z0-9]"), "")
            .replace("fhd", "")
            .replace("uhd", "")
            .replace("hd", "")
            .replace("h265", "")
            .replace("4k", "")
    }
}

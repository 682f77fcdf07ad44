package com.example.youdex.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.youdex.api.XtreamCategory
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.Movie
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.model.Series
import com.example.youdex.util.PlaylistDetector
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlin.collections.emptyList

/**
 * Repositório responsável por gerenciar o cache de conteúdos (canais, filmes e séries)
 * Suporta validade de 30 dias e múltiplos usuários
 */
class ContentCacheRepository(private val context: Context) {

    /**
     * All lists share one timestamp and one user id, so expiry and ownership apply to the whole
     * store, not to each list.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("YouDexContentCache", Context.MODE_PRIVATE)

    private val gson = Gson()
    
    companion object {
        private const val KEY_CHANNELS = "cached_channels"
        private const val KEY_MOVIES = "cached_movies"
        private const val KEY_SERIES = "cached_series"
        private const val KEY_LIVE_CATEGORIES = "cached_live_categories"
        private const val KEY_VOD_CATEGORIES = "cached_vod_categories"
        private const val KEY_SERIES_CATEGORIES = "cached_series_categories"
        private const val KEY_CACHE_TIMESTAMP = "cache_timestamp"
        private const val KEY_CACHE_USER_ID = "cache_user_id"
        
        // Validade do cache: 30 dias
        private const val CACHE_DURATION_MS = 30L * 24 * 60 * 60 * 1000
    }
    
    /**
     * Gera um ID único para identificar o usuário baseado na URL e username
     */
    private fun generateCacheUserId(url: String, username: String?): String {
        val cleanUrl = url.lowercase()
            .replace("https://", "")
            .replace("http://", "")
            .replace("/", "_")
            .replace(Regex("[^a-z0-9_]"), "")
        
        // A null username becomes "default". "User.1" becomes "user1", giving
        // "host8080_api_user1"; underscores are removed here, unlike in the url part.
        val cleanUsername = username?.lowercase()?.replace(Regex("[^a-z0-9]"), "") ?: "default"
        
        return "${cleanUrl}_${cleanUsername}"
    }
    
    /**
     * Verifica se o cache pertence ao usuário atual
     */
    fun isCacheForUser(url: String, username: String?): Boolean {
        val currentUserId = generateCacheUserId(url, username)
        // With no stored id this is null and never equals a generated id, so the check fails.
        val cachedUserId = sharedPreferences.getString(KEY_CACHE_USER_ID, null)
        return cachedUserId == currentUserId
    }
    
    /**
     * Salva o ID do usuário no cache
     */
    private fun setCacheUserId(url: String, username: String) {
        val userId = generateCacheUserId(url, username)
        sharedPreferences.edit().putString(KEY_CACHE_USER_ID, userId).apply()
        android.util.Log.d("ContentCacheRepository", "🔑 Cache associado ao usuário: $userId")
    }

    /**
     * Verifica se o cache é válido (não expirou E pertence ao usuário correto)
     * @param url URL do servidor (opcional)
     * @param username Username do usuário (opcional) 
     */
    fun isCacheValid(url: String? = null, username: String? = null): Boolean {
        // A missing timestamp reads as 0, so the age equals the current epoch time and the cache
        // counts as expired.
        val cacheTimestamp = sharedPreferences.getLong(KEY_CACHE_TIMESTAMP, 0)
        val currentTime = System.currentTimeMillis()
        
        // CACHE_DURATION_MS is 30L × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, more than
        // Int.MAX_VALUE, so it needs Long arithmetic. A timestamp in the future gives a negative
        // age and counts as not expired.
        val isNotExpired = (currentTime - cacheTimestamp) < CACHE_DURATION_MS
        // The owner check runs whenever url is given (a list without a username has its own owner
        // id); otherwise any stored owner, or none, passes.
        val belongsToUser = if (url != null) {
            isCacheForUser(url, username)
        } else {
            true // Se não fornecer os parâmetros, não valida o usuário
        }
        
        val isValid = isNotExpired && belongsToUser
        
        android.util.Log.d("ContentCacheRepository", "🔍 Verificando cache:")
        android.util.Log.d("ContentCacheRepository", "  timestamp=$cacheTimestamp, agora=$currentTime")
        android.util.Log.d("ContentCacheRepository", "  não expirado=$isNotExpired")
        android.util.Log.d("ContentCacheRepository", "  pertence ao usuário=$belongsToUser")
        android.util.Log.d("ContentCacheRepository", "  válido=$isValid")
        
        return isValid
    }

    /**
     * Salva a lista de canais no cache
     */
    fun saveChannels(channels: List<Channel>, url: String? = null, username: String? = null) {
        val json = gson.toJson(channels)
        // Every single-list save refreshes the shared timestamp, which also renews the 30 days for
        // the lists not saved here.
        val editor = sharedPreferences.edit()
            .putString(KEY_CHANNELS, json)
            .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
        
        // Salvar o ID do usuário se fornecido
        if (url != null && username != null) {
            // This writes the user id through its own edit, separate from the list edit below.
            // Without both url and username, the id stored earlier stays.
            setCacheUserId(url, username)
        }
        
        editor.apply()
        android.util.Log.d("ContentCacheRepository", "💾 ${channels.size} canais salvos no cache")
    }

    /**
     * Carrega a lista de canais do cache
     */
    fun loadChannels(): List<Channel> {
        // Loads check neither expiry nor owner, so call isCacheValid first. A missing key gives an
        // empty list.
        val json = sharedPreferences.getString(KEY_CHANNELS, null) ?: return emptyList()
        val type = object : TypeToken<List<Channel>>() {}.type
        // Gson returns null for the JSON text "null", which becomes an empty list here; malformed
        // JSON throws from fromJson.
        val channels = gson.fromJson<List<Channel>>(json, type) ?: emptyList()
        android.util.Log.d("ContentCacheRepository", "📂 ${channels.size} canais carregados do cache")
        return channels
    }

    /**
     * Salva a lista de filmes no cache
     */
    fun saveMovies(movies: List<Movie>, url: String? = null, username: String? = null) {
        val json = gson.toJson(movies)
        // Like saveChannels, this renews the timestamp for every cached list.
        val editor = sharedPreferences.edit()
            .putString(KEY_MOVIES, json)
            .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
        
        // Salvar o ID do usuário se fornecido
        if (url != null && username != null) {
            setCacheUserId(url, username)
        }
        
        editor.apply()
        android.util.Log.d("ContentCacheRepository", "💾 ${movies.size} filmes salvos no cache")
    }

    /**
     * Carrega a lista de filmes do cache
     */
    fun loadMovies(): List<Movie> {
        // Same rules as loadChannels: there is no expiry or owner check, and a missing or null
        // value gives an empty list.
        val json = sharedPreferences.getString(KEY_MOVIES, null) ?: return emptyList()
        val type = object : TypeToken<List<Movie>>() {}.type
        val movies = gson.fromJson<List<Movie>>(json, type) ?: emptyList()
        android.util.Log.d("ContentCacheRepository", "📂 ${movies.size} filmes carregados do cache")
        return movies
    }

    /**
     * Salva a lista de séries no cache
     */
    fun saveSeries(series: List<Series>, url: String? = null, username: String? = null) {
        val json = gson.toJson(series)
        val editor = sharedPreferences.edit()
            .putString(KEY_SERIES, json)
            .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
        
        // Salvar o ID do usuário se fornecido
        if (url != null && username != null) {
            setCacheUserId(url, username)
        }
        
        editor.apply()
        android.util.Log.d("ContentCacheRepository", "💾 ${series.size} séries salvas no cache")
    }

    /**
     * Carrega a lista de séries do cache
     */
    fun loadSeries(): List<Series> {
        val json = sharedPreferences.getString(KEY_SERIES, null) ?: return emptyList()
        val type = object : TypeToken<List<Series>>() {}.type
        val series = gson.fromJson<List<Series>>(json, type) ?: emptyList()
        android.util.Log.d("ContentCacheRepository", "📂 ${series.size} séries carregadas do cache")
        return series
    }

    /**
     * Salva as categorias Live no cache
     */
    fun saveLiveCategories(categories: List<XtreamCategory>, url: String? = null, username: String? = null) {
        val json = gson.toJson(categories)
        val editor = sharedPreferences.edit()
            .putString(KEY_LIVE_CATEGORIES, json)
            .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
        
        // Salvar o ID do usuário se fornecido
        if (url != null && username != null) {
            setCacheUserId(url, username)
        }
        
        editor.apply()
        android.util.Log.d("ContentCacheRepository", "💾 ${categories.size} categorias Live salvas no cache")
    }

    /**
     * Carrega as categorias Live do cache
     */
    fun loadLiveCategories(): List<XtreamCategory> {
        val json = sharedPreferences.getString(KEY_LIVE_CATEGORIES, null) ?: return emptyList()
        val type = object : TypeToken<List<XtreamCategory>>() {}.type
        val categories = gson.fromJson<List<XtreamCategory>>(json, type) ?: emptyList()
        android.util.Log.d("ContentCacheRepository", "📂 ${categories.size} categorias Live carregadas do cache")
        return categories
    }

    /**
     * Salva as categorias VOD no cache
     */
    fun saveVodCategories(categories: List<XtreamCategory>, url: String? = null, username: String? = null) {
        val json = gson.toJson(categories)
        val editor = sharedPreferences.edit()
            .putString(KEY_VOD_CATEGORIES, json)
            .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
        
        // Salvar o ID do usuário se fornecido
        if (url != null && username != null) {
            setCacheUserId(url, username)
        }
        
        editor.apply()
        android.util.Log.d("ContentCacheRepository", "💾 ${categories.size} categorias VOD salvas no cache")
    }

    /**
     * Carrega as categorias VOD do cache
     */
    fun loadVodCategories(): List<XtreamCategory> {
        val json = sharedPreferences.getString(KEY_VOD_CATEGORIES, null) ?: return emptyList()
        val type = object : TypeToken<List<XtreamCategory>>() {}.type
        val categories = gson.fromJson<List<XtreamCategory>>(json, type) ?: emptyList()
        android.util.Log.d("ContentCacheRepository", "📂 ${categories.size} categorias VOD carregadas do cache")
        return categories
    }

    /**
     * Salva as categorias Series no cache
     */
    fun saveSeriesCategories(categories: List<XtreamCategory>, url: String? = null, username: String? = null) {
        val json = gson.toJson(categories)
        val editor = sharedPreferences.edit()
            .putString(KEY_SERIES_CATEGORIES, json)
            .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
        
        // Salvar o ID do usuário se fornecido
        if (url != null && username != null) {
            setCacheUserId(url, username)
        }
        
        editor.apply()
        android.util.Log.d("ContentCacheRepository", "💾 ${categories.size} categorias Series salvas no cache")
    }

    /**
     * Carrega as categorias Series do cache
     */
    fun loadSeriesCategories(): List<XtreamCategory> {
        val json = sharedPreferences.getString(KEY_SERIES_CATEGORIES, null) ?: return emptyList()
        val type = object : TypeToken<List<XtreamCategory>>() {}.type
        val categories = gson.fromJson<List<XtreamCategory>>(json, type) ?: emptyList()
        android.util.Log.d("ContentCacheRepository", "📂 ${categories.size} categorias Series carregadas do cache")
        return categories
    }

    /**
     * Limpa todo o cache
     */
    fun clearCache() {
        // Removing the timestamp and user id too makes isCacheValid false until the next save.
        sharedPreferences.edit()
            .remove(KEY_CHANNELS)
            .remove(KEY_MOVIES)
            .remove(KEY_SERIES)
            .remove(KEY_LIVE_CATEGORIES)
            .remove(KEY_VOD_CATEGORIES)
            .remove(KEY_SERIES_CATEGORIES)
            .remove(KEY_CACHE_TIMESTAMP)
            .remove(KEY_CACHE_USER_ID)
            .apply()
        android.util.Log.d("ContentCacheRepository", "🗑️ Cache limpo completamente")
    }

    /**
     * Salva todos os dados de uma vez (canais, filmes, séries e categorias)
     */
    fun saveAll(
        channels: List<Channel>,
        movies: List<Movie>,
        series: List<Series>,
        liveCategories: List<XtreamCategory>,
        vodCategories: List<XtreamCategory>,
        seriesCategories: List<XtreamCategory>,
        url: String,
        username: String?
    ) {
        val timestamp = System.currentTimeMillis()
        // Unlike the single-list saves, username may be null here and gives an id ending in
        // "_default"; the user id is always written.
        val userId = generateCacheUserId(url, username)
        
        // All eight keys go through one edit, so the lists, timestamp and user id change together.
        sharedPreferences.edit()
            .putString(KEY_CHANNELS, gson.toJson(channels))
            .putString(KEY_MOVIES, gson.toJson(movies))
            .putString(KEY_SERIES, gson.toJson(series))
            .putString(KEY_LIVE_CATEGORIES, gson.toJson(liveCategories))
            .putString(KEY_VOD_CATEGORIES, gson.toJson(vodCategories))
            .putString(KEY_SERIES_CATEGORIES, gson.toJson(seriesCategories))
            .putLong(KEY_CACHE_TIMESTAMP, timestamp)
            .putString(KEY_CACHE_USER_ID, userId)
            .apply()
            
        android.util.Log.d("ContentCacheRepository", "💾 Cache completo salvo:")
        android.util.Log.d("ContentCacheRepository", "  📺 Canais: ${channels.size}")
        android.util.Log.d("ContentCacheRepository", "  🎬 Filmes: ${movies.size}")
        android.util.Log.d("ContentCacheRepository", "  📚 Séries: ${series.size}")
        android.util.Log.d("ContentCacheRepository", "  📁 Categorias Live: ${liveCategories.size}")
        android.util.Log.d("ContentCacheRepository", "  📁 Categorias VOD: ${vodCategories.size}")
        android.util.Log.d("ContentCacheRepository", "  📁 Categorias Series: ${seriesCategories.size}")
        android.util.Log.d("ContentCacheRepository", "  🔑 Usuário: $userId")
    }
    
    /**
     * Resultado de [forceRefresh]
     */
    sealed class RefreshResult {
        object Success : RefreshResult()
        object ServerUnreachable : RefreshResult()
        object NoCredentials : RefreshResult()
        data class Error(val message: String?) : RefreshResult()
    }

    /**
     * Recarrega do servidor todo o conteúdo da lista ativa (Xtream) e regrava o cache; em caso de
     * falha o cache anterior fica como estava.
     */
    suspend fun forceRefresh(): RefreshResult {
        val playlist = PlaylistRepository(context).getActivePlaylist()?.let { PlaylistDetector.detectAndConvert(it) }
        val username = playlist?.username
        val password = playlist?.password
        if (playlist?.type != PlaylistType.XTREAM || username == null || password == null) return RefreshResult.NoCredentials
        return try {
            val c = XtreamRepository(context).loadAllContent(playlist.url, username, password)
            saveAll(c.liveChannels, c.movies, c.series, c.liveCategories, c.vodCategories, c.seriesCategories, playlist.url, username)
            RefreshResult.Success
        } catch (e: IOException) {
            RefreshResult.ServerUnreachable
        } catch (e: Exception) {
            RefreshResult.Error(e.message)
        }
    }

    /**
     * Atualiza o timestamp do cache para renovar os 30 dias
     */
    fun updateTimestamp() {
        // Renews the 30 days without touching the lists or the owner id. After clearCache, it
        // alone makes isCacheValid() true with no lists stored when called without url and
        // username.
        sharedPreferences.edit()
            .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
            .apply()
    }
}

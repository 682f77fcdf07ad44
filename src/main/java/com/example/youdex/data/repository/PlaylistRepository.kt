/*
 * Keeps saved playlists as one Gson JSON array under a single SharedPreferences key, remembers
 * which playlist is active by its id, and loads playlist content over the network. Each save or
 * delete reads the whole stored list, changes it in memory and writes the full array back. The
 * active playlist is stored only as an id and is looked up in the saved list on every read. Xtream
 * categories are fetched only after the connection test succeeds, and M3U parsing runs on the IO
 * dispatcher.
 */
package com.example.youdex.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.youdex.data.model.Channel
import com.example.youdex.api.XtreamCategory
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.parser.M3UParser
import com.example.youdex.data.parser.PlaylistContent
import com.example.youdex.util.XtreamTest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistRepository(private val context: Context) {
    /**
     * VisualizationPreferences opens this same file, so keys used here must not clash with its
     * key.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("YouDexPreferences", Context.MODE_PRIVATE)
    private val gson = Gson()
    
    companion object {
        private const val KEY_PLAYLISTS = "saved_playlists"
        private const val KEY_CHANNELS = "saved_channels"
        private const val KEY_ACTIVE_PLAYLIST = "active_playlist"
    }
    
    // Salvar uma playlist
    fun savePlaylist(playlist: Playlist) {
        val playlists = getPlaylists().toMutableList()
        // Playlists are matched only by id: an existing id is replaced at its current position,
        // and a new one is appended at the end.
        val existingIndex = playlists.indexOfFirst { it.id == playlist.id }
        
        if (existingIndex >= 0) {
            playlists[existingIndex] = playlist
        } else {
            playlists.add(playlist)
        }
        
        val json = gson.toJson(playlists)
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a following getPlaylists already sees the new list.
        sharedPreferences.edit().putString(KEY_PLAYLISTS, json).apply()
    }
    
    // Obter todas as playlists
    fun getPlaylists(): List<Playlist> {
        val json = sharedPreferences.getString(KEY_PLAYLISTS, null) ?: return emptyList()
        // The TypeToken keeps the generic List<Playlist> type that erasure would lose, so Gson
        // builds Playlist objects instead of maps.
        val type = object : TypeToken<List<Playlist>>() {}.type
        return gson.fromJson(json, type) ?: emptyList()
    }
    
    // Excluir uma playlist
    fun deletePlaylist(playlistId: String) {
        val playlists = getPlaylists().toMutableList()
        // A missing id leaves the list unchanged, but it is still written back. The active id is
        // not cleared here.
        playlists.removeAll { it.id == playlistId }
        val json = gson.toJson(playlists)
        sharedPreferences.edit().putString(KEY_PLAYLISTS, json).apply()
    }
    
    // Definir playlist ativa
    fun setActivePlaylist(playlistId: String) {
        sharedPreferences.edit().putString(KEY_ACTIVE_PLAYLIST, playlistId).apply()
    }
    
    // Obter playlist ativa
    fun getActivePlaylist(): Playlist? {
        val playlistId = sharedPreferences.getString(KEY_ACTIVE_PLAYLIST, null) ?: return null
        // Returns null when the stored id no longer matches any saved playlist, for example after
        // deletePlaylist.
        return getPlaylists().find { it.id == playlistId }
    }
    
    // Verificar o servidor Xtream (autenticação) e obter as categorias ao vivo
    suspend fun getCategories(url: String, username: String, password: String): Result<List<XtreamCategory>> =
        XtreamTest.testConnection(url, username, password).mapCatching {
            // Runs only if testConnection succeeded. mapCatching turns an exception from
            // getLiveCategories into a failed Result.
            XtreamRepository(context).getLiveCategories(url, username, password)
        }
    
    // Carregar lista M3U
    suspend fun loadM3UPlaylist(url: String): List<Channel> = withContext(Dispatchers.IO) {
        // The exception is logged and then rethrown, so callers still have to handle the parse
        // failure.
        try {
            // Retornar lista RAW
            M3UParser.parseM3UFromUrlRaw(url)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }
    
    // Carregar conteúdo completo de uma playlist M3U
    suspend fun loadM3UPlaylistContent(url: String): PlaylistContent = withContext(Dispatchers.IO) {
        try {
            M3UParser.parseM3UFromUrl(url)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }
    
    // Salvar lista de canais (obsoleto)
    @Deprecated("Não usar - causa OutOfMemoryError com muitas playlists")
    fun saveChannels(channels: List<Channel>) {
        // Ignorar listas muito grandes
        if (channels.size > 10000) {
            // Lists over 10000 channels return early, and whatever was stored before stays in
            // place.
            android.util.Log.w("PlaylistRepository", "Tentativa de salvar ${channels.size} canais ignorada (muito grande)")
            return
        }
        try {
            val json = gson.toJson(channels)
            sharedPreferences.edit().putString(KEY_CHANNELS, json).apply()
        } catch (e: OutOfMemoryError) {
            // The key is removed here, so a failed save does not leave an older channel list
            // behind.
            android.util.Log.e("PlaylistRepository", "OutOfMemoryError ao salvar canais", e)
            // Limpar cache se der OOM
            sharedPreferences.edit().remove(KEY_CHANNELS).apply()
        }
    }
    
    // Obter canais (obsoleto)
    fun getChannels(): List<Channel> {
        // Sempre retorna vazio
        return emptyList()
    }
    
    // Apagar todos os dados
    fun clearAll() {
        // Only these three keys are removed in one edit. Other keys in the shared file, such as
        // the visualization type, stay.
        sharedPreferences.edit()
            .remove(KEY_PLAYLISTS)
            .remove(KEY_CHANNELS)
            .remove(KEY_ACTIVE_PLAYLIST)
            .apply()
    }
}

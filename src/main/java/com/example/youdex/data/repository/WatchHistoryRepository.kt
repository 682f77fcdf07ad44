/*
 * Keeps a watch-progress list in memory and mirrors it to private SharedPreferences as one Gson
 * JSON string. Construction starts an IO coroutine that loads the stored list into a StateFlow.
 * Each suspend mutator first waits for that load, then under a mutex copies the current list,
 * edits the copy, publishes it and writes the whole list back. The plain getters read the
 * published snapshot without waiting, so before the load completes they see an empty list. Lookups
 * match entries by content id and episode id, and newly added entries go to the front.
 */
package com.example.youdex.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.WatchHistory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Repository para gerenciar histórico de reprodução
 */
class WatchHistoryRepository(context: Context) {
    
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        "YouDexWatchHistory",
        Context.MODE_PRIVATE
    )
    private val gson = Gson()
    
    /**
     * Only the initial load and the mutators, each under historyMutex, assign this; collectors of
     * history see the newest list.
     */
    private val _history = MutableStateFlow<List<WatchHistory>>(emptyList())
    val history: StateFlow<List<WatchHistory>> = _history.asStateFlow()

    // Every change to the history waits for the load and runs alone, so none is lost or undone.
    private val historyMutex = Mutex()
    /**
     * Holds the latest load coroutine so withHistoryLock can join it; each fetchWatchHistory call
     * replaces it.
     */
    private var loadJob: Job? = null
    
    init {
        fetchWatchHistory()
    }
    
    /**
     * Carrega histórico em background
     */
    fun fetchWatchHistory() {
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            historyMutex.withLock {
                // With nothing stored, the coroutine ends and the list stays as it was.
                val json = sharedPreferences.getString(KEY_HISTORY, null) ?: return@launch
                val type = object : TypeToken<List<WatchHistory>>() {}.type
                // Gson can return null for input that decodes to nothing, which becomes an empty
                // list here.
                val loadedHistory = gson.fromJson<List<WatchHistory>>(json, type) ?: emptyList()

                _history.value = loadedHistory
            }
        }
    }

    /**
     * Joins the pending load before taking the mutex, so an edit applies to the loaded list rather
     * than the empty initial one and is not overwritten when the load publishes. The block runs on
     * the IO dispatcher.
     */
    private suspend fun <T> withHistoryLock(block: () -> T): T = withContext(Dispatchers.IO) {
        loadJob?.join()
        historyMutex.withLock { block() }
    }
    
    /**
     * Salva histórico
     */
    private fun saveHistory() {
        // Serializes the whole current list each time; apply() updates memory at once and writes
        // to disk asynchronously. Callers hold the mutex.
        val json = gson.toJson(_history.value)
        sharedPreferences.edit()
            .putString(KEY_HISTORY, json)
            .apply()
    }
    
    /**
     * Salva ou atualiza posição de reprodução
     */
    suspend fun saveWatchPosition(
        contentId: String,
        contentType: ContentType,
        title: String,
        position: Long,
        duration: Long,
        episodeId: String? = null,
        season: Int? = null,
        episode: Int? = null,
        seriesId: String? = null
    ) = withHistoryLock {
        val currentHistory = _history.value.toMutableList()
        
        // Encontra item existente
        val existingIndex = currentHistory.indexOfFirst {
            it.contentId == contentId &&
            (contentType != ContentType.EPISODE || it.episodeId == episodeId)
        }
        
        // For example, a duration of 60000 ms gives a threshold of 57000.0, so a position of 57000
        // counts as completed. With a duration of 0, any non-negative position counts as
        // completed.
        val completed = position >= (duration * 0.95) // Considera completo se assistiu 95%
        
        val watchHistory = WatchHistory(
            contentId = contentId,
            contentType = contentType,
            title = title,
            position = position,
            duration = duration,
            lastWatched = System.currentTimeMillis(),
            isCompleted = completed,
            episodeId = episodeId,
            season = season,
            episode = episode,
            seriesId = seriesId
        )
        
        // An update keeps the entry's slot in the list; only new entries go to index 0.
        if (existingIndex >= 0) {
            // Atualiza existente
            currentHistory[existingIndex] = watchHistory
        } else {
            // Adiciona novo (no início)
            currentHistory.add(0, watchHistory)
            
            // Limita a 1000 itens
            if (currentHistory.size > MAX_HISTORY_SIZE) {
                // Only one entry is added per call, so removing the single last element brings the
                // size back to MAX_HISTORY_SIZE.
                currentHistory.removeAt(currentHistory.size - 1)
            }
        }
        
        _history.value = currentHistory
        saveHistory()
        
        Log.d("WatchHistoryRepository", 
            "💾 Posição salva: $title - ${position}ms / ${duration}ms (${watchHistory.getProgressPercent()}%)")
    }
    
    /**
     * Obtém registro de histórico de um conteúdo
     */
    fun getWatchHistory(contentId: String, episodeId: String? = null): WatchHistory? {
        // Matches episodeId exactly, so a null episodeId finds only entries stored without one.
        return _history.value.find {
            it.contentId == contentId &&
            it.episodeId == episodeId
        }
    }
    
    /**
     * Obtém posição salva
     */
    fun getSavedPosition(contentId: String, episodeId: String? = null): Long {
        // 0 is returned both when no entry exists and when the stored position is zero.
        return getWatchHistory(contentId, episodeId)?.position ?: 0L
    }
    
    /**
     * Obtém histórico por tipo
     */
    fun getHistoryByType(contentType: ContentType): List<WatchHistory> {
        return _history.value.filter { it.contentType == contentType }
    }
    
    /**
     * Obtém histórico de série específica
     */
    fun getSeriesHistory(seriesId: String): List<WatchHistory> {
        return _history.value.filter {
            // Includes the series' own entry along with the entries whose seriesId points to it.
            it.seriesId == seriesId || 
            (it.contentType == ContentType.SERIES && it.contentId == seriesId)
        }
    }
    
    /**
     * Obtém episódios assistidos de uma série
     */
    fun getWatchedEpisodes(seriesId: String): List<String> {
        // Keeps only completed episodes of the series; mapNotNull drops entries without an episode
        // id.
        return _history.value
            .filter { it.seriesId == seriesId && it.contentType == ContentType.EPISODE && it.isCompleted }
            .mapNotNull { it.episodeId }
    }
    
    /**
     * Verifica se assistiu completamente
     */
    fun isContentCompleted(contentId: String, episodeId: String? = null): Boolean {
        return getWatchHistory(contentId, episodeId)?.isCompleted ?: false
    }
    
    /**
     * Remove item do histórico
     */
    suspend fun removeHistory(contentId: String, episodeId: String? = null) = withHistoryLock {
        val currentHistory = _history.value.toMutableList()
        // Removes every entry matching both ids. If nothing matches, the list is unchanged but is
        // still republished and saved.
        currentHistory.removeAll {
            it.contentId == contentId &&
            it.episodeId == episodeId
        }
        
        _history.value = currentHistory
        saveHistory()
    }
    
    /**
     * Limpa todo o histórico
     */
    suspend fun clearHistory() = withHistoryLock {
        _history.value = emptyList()
        // Removes the key instead of storing an empty list, so a later load finds nothing and
        // leaves the list as it is.
        sharedPreferences.edit().remove(KEY_HISTORY).apply()
    }
    
    /**
     * Limpa histórico de um tipo
     */
    suspend fun clearByType(contentType: ContentType) = withHistoryLock {
        val currentHistory = _history.value.toMutableList()
        currentHistory.removeAll { it.contentType == contentType }
        
        _history.value = currentHistory
        saveHistory()
    }
    
    /**
     * Limpa histórico de séries e episódios
     */
    suspend fun clearSeriesHistory() = withHistoryLock {
        val currentHistory = _history.value.toMutableList()
        currentHistory.removeAll { 
            it.contentType == ContentType.SERIES || it.contentType == ContentType.EPISODE
        }
        
        _history.value = currentHistory
        saveHistory()
    }
    
    /**
     * Obtém histórico recente (mais recentes primeiro)
     */
    fun getRecentHistory(limit: Int = 20): List<WatchHistory> {
        // Orders by lastWatched rather than by list position, since updated entries keep their
        // slot. A limit above the list size returns all entries.
        return _history.value
            .sortedByDescending { it.lastWatched }
            .take(limit)
    }
    
    companion object {
        private const val KEY_HISTORY = "watch_history"
        private const val MAX_HISTORY_SIZE = 1000
    }
}

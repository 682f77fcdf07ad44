/*
 * Persists favorite track ids and user playlists in a private shared-preferences store. Favorites
 * are kept as a string set of decimal ids and parsed back to longs, while all playlists are
 * serialized together as one JSON array through Gson. Each mutating method reads the whole current
 * state, builds a changed copy and writes it back with an asynchronous apply, so there is no
 * separate cache.
 */
package com.example.youdex.data.repository

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MusicPreferencesRepository(context: Context) {

    private val prefs = context.getSharedPreferences("music_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val KEY_FAVORITES = "favorite_ids"
        private const val KEY_PLAYLISTS = "playlists"
    }

    fun getFavoriteIds(): Set<Long> {
        val set = prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()
        // Entries that fail to parse as Long are dropped, so a stored set of "5" and "x" yields
        // just 5.
        return set.mapNotNull { it.toLongOrNull() }.toSet()
    }

    fun toggleFavorite(trackId: Long) {
        val current = getFavoriteIds().toMutableSet()
        if (current.contains(trackId)) {
            current.remove(trackId)
        } else {
            current.add(trackId)
        }
        // Ids go back as strings because shared preferences only hold string sets, not long sets.
        prefs.edit().putStringSet(KEY_FAVORITES, current.map { it.toString() }.toSet()).apply()
    }

    fun isFavorite(trackId: Long): Boolean {
        return getFavoriteIds().contains(trackId)
    }

    fun getPlaylists(): List<MusicPlaylist> {
        val json = prefs.getString(KEY_PLAYLISTS, null) ?: return emptyList()
        val type = object : TypeToken<List<MusicPlaylist>>() {}.type
        // A stored JSON null makes Gson return null, which falls back to an empty list.
        return gson.fromJson(json, type) ?: emptyList()
    }

    fun savePlaylists(playlists: List<MusicPlaylist>) {
        prefs.edit().putString(KEY_PLAYLISTS, gson.toJson(playlists)).apply()
    }

    fun addPlaylist(name: String) {
        val playlists = getPlaylists().toMutableList()
        // The id is the current epoch time in milliseconds as text, and a new playlist starts with
        // no tracks.
        val newPlaylist = MusicPlaylist(System.currentTimeMillis().toString(), name, emptyList())
        playlists.add(newPlaylist)
        savePlaylists(playlists)
    }

    fun addTrackToPlaylist(playlistId: String, trackId: Long) {
        val playlists = getPlaylists()
        val updated = playlists.map { pl ->
            if (pl.id == playlistId && !pl.trackIds.contains(trackId)) {
                pl.copy(trackIds = pl.trackIds + trackId)
            } else {
                pl
            }
        }
        savePlaylists(updated)
    }

    fun removeTrackFromPlaylist(playlistId: String, trackId: Long) {
        val playlists = getPlaylists()
        val updated = playlists.map { pl ->
            if (pl.id == playlistId) {
                // Removes every occurrence of the track, and a track not present leaves the
                // playlist as it was.
                pl.copy(trackIds = pl.trackIds.filter { it != trackId })
            } else {
                pl
            }
        }
        savePlaylists(updated)
    }

    fun renamePlaylist(playlistId: String, newName: String) {
        val playlists = getPlaylists()
        val updated = playlists.map { if (it.id == playlistId) it.copy(name = newName) else it }
        savePlaylists(updated)
    }

    fun deletePlaylist(playlistId: String) {
        val playlists = getPlaylists().filterNot { it.id == playlistId }
        savePlaylists(playlists)
    }
}

/*
 * Keeps favourite movie ids as a string set in private SharedPreferences; each call reads the
 * stored set afresh, and a toggle adds an absent id or removes a present one.
 */
package com.example.youdex.data.repository

import android.content.Context
import android.content.SharedPreferences

class MovieFavoritesRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getFavoriteIds(): Set<String> {
        return prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()
    }

    fun isFavorite(movieId: String): Boolean {
        return getFavoriteIds().contains(movieId)
    }

    fun toggleFavorite(movieId: String) {
        // The set from getStringSet must not be modified in place, so a mutable copy is edited and
        // stored instead.
        val favorites = getFavoriteIds().toMutableSet()
        if (favorites.contains(movieId)) {
            favorites.remove(movieId)
        } else {
            favorites.add(movieId)
        }
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply()
    }

    companion object {
        private const val PREFS_NAME = "YouDexMovieFavorites"
        private const val KEY_FAVORITES = "favorite_movie_ids"
    }
}

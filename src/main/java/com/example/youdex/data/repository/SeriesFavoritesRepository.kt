package com.example.youdex.data.repository

import android.content.Context

/**
 * Repositório de favoritos para séries
 */
class SeriesFavoritesRepository(context: Context) {
    
    companion object {
        private const val PREFS_NAME = "YouDexSeriesFavorites"
        private const val KEY_FAVORITES = "favorite_series_ids"
    }
    
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * Obter IDs de séries favoritas
     * @return Set com IDs das séries favoritadas
     */
    fun getFavoriteIds(): Set<String> {
        // Copy this set before changing it, because Android requires the returned set to stay
        // unmodified.
        return prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()
    }
    
    /**
     * Verificar se uma série está nos favoritos
     */
    fun isFavorite(seriesId: String): Boolean {
        return getFavoriteIds().contains(seriesId)
    }
    
    /**
     * Adicionar ou remover série dos favoritos
     */
    fun toggleFavorite(seriesId: String) {
        val favorites = getFavoriteIds().toMutableSet()
        if (favorites.contains(seriesId)) {
            favorites.remove(seriesId)
        } else {
            favorites.add(seriesId)
        }
        // A new set instance is written, never the one read from preferences.
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply()
    }
}

package com.example.youdex.data.repository

import android.content.Context
import android.content.SharedPreferences

/**
 * Gerenciador de preferências para o modo do aplicativo (TV ou Mobile)
 */
class AppModePreferences(context: Context) {

    companion object {
        private const val PREFS_NAME = "app_mode_prefs"
        private const val KEY_APP_MODE = "app_mode"
        const val MODE_TV = "tv"
        const val MODE_MOBILE = "mobile"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Obtém o modo atual do aplicativo
     * @return "tv" ou "mobile"
     */
    fun getAppMode(): String {
        // TV is the default when no mode has been stored yet.
        return prefs.getString(KEY_APP_MODE, MODE_TV) ?: MODE_TV
    }

    /**
     * Define o modo do aplicativo
     * @param mode "tv" ou "mobile"
     */
    fun setAppMode(mode: String) {
        // Any string is stored unchecked; a value other than MODE_TV or MODE_MOBILE makes both
        // isTVMode and isMobileMode false.
        prefs.edit().putString(KEY_APP_MODE, mode).apply()
    }

    /**
     * Verifica se o modo atual é TV
     */
    fun isTVMode(): Boolean {
        return getAppMode() == MODE_TV
    }

    /**
     * Verifica se o modo atual é Mobile
     */
    fun isMobileMode(): Boolean {
        return getAppMode() == MODE_MOBILE
    }

    /**
     * Alterna entre o modo TV e Mobile
     */
    fun toggleMode() {
        val currentMode = getAppMode()
        // Any mode other than MODE_TV, including an unknown value, switches to MODE_TV.
        val newMode = if (currentMode == MODE_TV) MODE_MOBILE else MODE_TV
        setAppMode(newMode)
    }
}

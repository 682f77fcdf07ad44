package com.example.youdex.data.repository

import android.content.Context

class ParentalControlRepository(context: Context) {

    companion object {
        /**
         * This is a separate preferences file from the player and music settings.
         */
        private const val PREFS_NAME = "YouDexParentalControl"
        private const val KEY_ENABLED = "parental_enabled"
        private const val DEFAULT_PIN = "0000"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns true if parental control is enabled.
     * Defaults to false.
     */
    fun isEnabled(): Boolean {
        return prefs.getBoolean(KEY_ENABLED, false)
    }

    /**
     * Sets the parental control enabled state.
     */
    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
    /**
     * Checks the PIN the parental lock asks for to unlock.
     */
    fun checkPin(pin: String): Boolean = pin == DEFAULT_PIN

    /**
     * Toggles the parental control state and returns the new state.
     */
    fun toggle(): Boolean {
        // apply() updates the in-memory value at once, so a later isEnabled() returns the same
        // value this method returns.
        val newValue = !isEnabled()
        setEnabled(newValue)
        return newValue
    }
}

package com.example.youdex.data.repository

import android.content.Context
import android.content.SharedPreferences

class ActivationNoticePreferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "activation_notice_prefs"
        private const val KEY_SEEN = "activation_notice_seen"
    }

    /**
     * Verifica se a mensagem de ativação deve ser mostrada
     * @return true se deve mostrar a mensagem (é a primeira vez), false caso contrário
     */
    fun shouldShow(): Boolean {
        // An absent key reads as false, so the notice shows until setSeen has run once.
        return !prefs.getBoolean(KEY_SEEN, false)
    }

    /**
     * Marca a mensagem como vista
     */
    fun setSeen() {
        // apply writes to disk asynchronously; shouldShow sees the new value at once from memory.
        prefs.edit().putBoolean(KEY_SEEN, true).apply()
    }
}

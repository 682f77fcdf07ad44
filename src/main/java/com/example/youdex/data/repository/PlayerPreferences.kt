/*
 * Stores the chosen playback format by its enum name in a private preferences file, with MPEG_TS
 * as the default.
 */
package com.example.youdex.data.repository

import android.content.Context
import android.content.SharedPreferences

import com.example.youdex.data.model.PlaybackFormat

class PlayerPreferences(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("YouDexPreferences", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_PLAYBACK_FORMAT = "playback_format"
        private val DEFAULT_FORMAT = PlaybackFormat.MPEG_TS
    }

    fun getPlaybackFormat(): PlaybackFormat {
        val formatName = sharedPreferences.getString(KEY_PLAYBACK_FORMAT, DEFAULT_FORMAT.name)
        return try {
            // A stored name that matches no constant makes valueOf throw, so the default MPEG_TS
            // is returned instead.
            PlaybackFormat.valueOf(formatName ?: DEFAULT_FORMAT.name)
        } catch (e: Exception) {
            DEFAULT_FORMAT
        }
    }

    fun setPlaybackFormat(format: PlaybackFormat) {
        sharedPreferences.edit().putString(KEY_PLAYBACK_FORMAT, format.name).apply()
    }
}

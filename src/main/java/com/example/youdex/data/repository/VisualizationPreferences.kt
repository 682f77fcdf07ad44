/*
 * Saves the chosen audio visualization type as its enum constant name in the shared preferences
 * file and reads it back. Reading falls back to SPECTRUM when no value is stored or when the
 * stored name matches no constant.
 */
package com.example.youdex.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.youdex.data.model.AudioVisualizationType

class VisualizationPreferences(context: Context) {
    
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        "YouDexPreferences", 
        Context.MODE_PRIVATE
    )
    
    private val KEY_VISUALIZATION_TYPE = "audio_visualization_type"
    
    fun saveVisualizationType(type: AudioVisualizationType) {
        sharedPreferences.edit().putString(KEY_VISUALIZATION_TYPE, type.name).apply()
    }
    
    fun getVisualizationType(): AudioVisualizationType {
        val typeName = sharedPreferences.getString(KEY_VISUALIZATION_TYPE, AudioVisualizationType.SPECTRUM.name)
        return try {
            AudioVisualizationType.valueOf(typeName ?: AudioVisualizationType.SPECTRUM.name)
        } catch (e: IllegalArgumentException) {
            AudioVisualizationType.SPECTRUM // Valor padrão em caso de erro
        }
    }
}

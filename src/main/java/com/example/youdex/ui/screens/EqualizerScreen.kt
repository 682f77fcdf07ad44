/*
 * Shows an audio equalizer for one playback session and lets the user toggle it, pick a preset or
 * drag one slider per band. A DisposableEffect creates the platform Equalizer and stores it in
 * state. A LaunchedEffect keyed on that instance then reads its presets and bands into lists that
 * drive the UI. Every control writes to the Equalizer first and then updates local state, so the
 * sliders follow the effect's own levels. BandSlider renders one band from those lists.
 */
package com.example.youdex.ui.screens

import android.media.audiofx.Equalizer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EqualizerScreen(
    sessionId: Int,
    onBack: () -> Unit,
) {
    val background = Color(0xFF0B0F1A)
    val accent = Color(0xFFFF4FD8)

    // Starts true and is forced back to true whenever a new Equalizer is created, so the label
    // matches the effect that was just enabled.
    var enabled by remember { mutableStateOf(true) }
    var bands by remember { mutableStateOf<List<EqualizerBand>>(emptyList()) }
    var presets by remember { mutableStateOf<List<EqualizerPreset>>(emptyList()) }
    var selectedPreset by remember { mutableStateOf<Short?>(null) }
    // Stays null while no effect exists or when construction threw; every call site uses ?. so the
    // buttons and sliders then only change local state.
    var equalizer by remember { mutableStateOf<Equalizer?>(null) }

    // Keyed on sessionId: a new session releases the previous Equalizer in onDispose before this
    // block builds a new one. Leaving the screen releases it as well.
    DisposableEffect(sessionId) {
        val eq = try {
            // Priority 0 is passed with the caller's audio session, and the effect is switched on
            // at once.
            Equalizer(0, sessionId).also { enabled = true; it.setEnabled(true) }
        } catch (_: Exception) {
            null
        }
        equalizer = eq
        onDispose {
            eq?.release()
        }
    }

    // Reruns only when a new instance is stored; the first pass sees null and returns before
    // reading anything.
    LaunchedEffect(equalizer) {
        val eq = equalizer ?: return@LaunchedEffect
        // bandLevelRange holds [min, max] in millibels, and every band shares this slider range.
        val minLevel = eq.bandLevelRange[0].toInt()
        val maxLevel = eq.bandLevelRange[1].toInt()
        // Build presets list
        presets = (0 until eq.numberOfPresets).map { i ->
            EqualizerPreset(
                index = i.toShort(),
                name = eq.getPresetName(i.toShort()).toString(),
            )
        }
        // Build bands list
        bands = (0 until eq.numberOfBands).map { i ->
            EqualizerBand(
                index = i,
                centerHz = (eq.getCenterFreq(i.toShort()) / 1000),
                level = eq.getBandLevel(i.toShort()).toInt(),
                minLevel = minLevel,
                maxLevel = maxLevel,
            )
        }
    }

    // Sections render top to bottom: header, on/off toggle, preset grid (only if presets exist),
    // then one slider per band.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .padding(24.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Equalizador",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Button(onClick = onBack) { Text("Fechar") }
        }

        Spacer(Modifier.height(16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Ativar", color = Color.White, fontSize = 14.sp)
            Spacer(Modifier.width(12.dp))
            Button(onClick = {
                enabled = !enabled
                equalizer?.setEnabled(enabled)
            }) {
                Text(if (enabled) "Ligado" else "Desligado")
            }
        }

        Spacer(Modifier.height(16.dp))

        if (presets.isNotEmpty()) {
            Text("Presets", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Lays presets out three per row; for example, 7 presets give rows of 3, 3 and 1.
                presets.chunked(3).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { preset ->
                            Button(
                                onClick = {
                                    selectedPreset = preset.index
                                    equalizer?.usePreset(preset.index)
                                    val eq = equalizer
                                    if (eq != null) {
                                        val minLevel = eq.bandLevelRange[0].toInt()
                                        val maxLevel = eq.bandLevelRange[1].toInt()
                                        // Rebuilt the same way as in the LaunchedEffect, with
                                        // centre frequencies converted from milliHertz to Hz by
                                        // dividing by 1000.
                                        bands = (0 until eq.numberOfBands).map { i ->
                                            EqualizerBand(
                                                index = i,
                                                centerHz = (eq.getCenterFreq(i.toShort()) / 1000),
                                                level = eq.getBandLevel(i.toShort()).toInt(),
                                                minLevel = minLevel,
                                                maxLevel = maxLevel,
                                            )
                                        }
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(preset.name)
                            }
                        }
                        // Pads a short last row with weighted spacers so its buttons keep a
                        // one-third width instead of stretching; 1 preset gets 2 spacers.
                        if (row.size < 3) {
                            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Each slider is controlled by band.level, so without the bands update below the thumb
        // would snap back after every drag.
        bands.forEach { band ->
            BandSlider(
                band = band,
                accent = accent,
                onValueChange = { newLevel ->
                    equalizer?.setBandLevel(band.index.toShort(), newLevel.toShort())
                    selectedPreset = null
                    bands = bands.map { if (it.index == band.index) it.copy(level = newLevel) else it }
                },
            )
        }
    }
}

/**
 * Draws one band as a frequency label above a slider bounded by that band's min and max level.
 */
@Composable
private fun BandSlider(
    band: EqualizerBand,
    accent: Color,
    onValueChange: (Int) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "${band.centerHz} Hz",
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 12.sp,
        )
        Slider(
            value = band.level.toFloat(),
            onValueChange = { value -> onValueChange(value.toInt()) },
            valueRange = band.minLevel.toFloat()..band.maxLevel.toFloat(),
        )
        Spacer(Modifier.height(8.dp))
    }
}

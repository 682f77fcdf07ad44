/*
 * Turns the state of an ExoPlayer into animated drawings on a Compose Canvas. rememberAudioData
 * polls the player about every 16 ms and writes simulated frequency magnitudes and an amplitude
 * into remembered state. Because that state is read during composition, each new value recomposes
 * the caller. The caller hands the snapshot to one of four Canvas renderers chosen by the
 * visualization type. Each renderer maps magnitudes in the 0..1 range onto bar heights, path
 * offsets, circle radii or particles. No real audio samples are read: while playing, values come
 * from volume, playback position and randomness, and otherwise they decay.
 */
package com.example.youdex.ui.components.audio

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.example.youdex.data.model.AudioVisualizationType
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/**
 * Each call takes the current snapshot from rememberAudioData, so the polling loop runs for as
 * long as this composable stays in composition with the same player.
 */
@Composable
fun AudioVisualizer(
    player: ExoPlayer?,
    visualizationType: AudioVisualizationType,
    modifier: Modifier = Modifier,
    primaryColor: Color = Color(0xFF6B7BFF),
    secondaryColor: Color = Color(0xFF5860D6)
) {
    // Estado para armazenar os dados de amplitude do áudio
    val audioData = rememberAudioData(player)
    
    // Escolher o tipo de visualização com base na configuração
    when (visualizationType) {
        AudioVisualizationType.SPECTRUM -> {
            SpectrumVisualization(audioData, modifier, primaryColor, secondaryColor)
        }
        AudioVisualizationType.WAVEFORM -> {
            WaveformVisualization(audioData, modifier, primaryColor)
        }
        // Both circular types share one renderer. NONE still emits a Box with the modifier, so the
        // layout space is kept.
        AudioVisualizationType.CIRCULAR, AudioVisualizationType.CIRCULAR_SPECTRUM -> {
            CircularVisualization(audioData, modifier, primaryColor, secondaryColor)
        }
        AudioVisualizationType.PARTICLE -> {
            ParticleVisualization(audioData, modifier, primaryColor)
        }
        AudioVisualizationType.NONE -> {
            // Nenhuma visualização - componente vazio
            Box(modifier = modifier)
        }
    }
}

/**
 * Polling runs in a LaunchedEffect keyed on the player, so passing a different player cancels the
 * old loop and starts a new one.
 */
@Composable
fun rememberAudioData(player: ExoPlayer?): AudioData {
    val audioData = remember { mutableStateOf(AudioData()) }
    
    // Monitorar o player e extrair informações de áudio
    LaunchedEffect(player) {
        // With no player, the snapshot is reset to a default AudioData and the effect ends without
        // looping, so nothing polls or decays until a player is supplied.
        if (player == null) {
            audioData.value = AudioData()
            return@LaunchedEffect
        }
        
        // Atualizar os dados de áudio em intervalos regulares
        while (true) {
            // Any exception from reading the player is logged and swallowed, so a failed read
            // skips one tick while the loop keeps running.
            try {
                val isPlaying = player.isPlaying
                val volume = player.volume
                val currentPosition = player.currentPosition
                val playWhenReady = player.playWhenReady
                
                Log.d("AudioVisualizer", "Player state: isPlaying=$isPlaying, playWhenReady=$playWhenReady, volume=$volume")
                
                // All three conditions must hold. When the player is paused, not set to play, or
                // muted, the else branch multiplies the previous values by 0.9 each tick, so a bar
                // at 1.0 fades to about 0.35 after ten ticks (roughly 160 ms) instead of vanishing
                // at once.
                if (isPlaying && playWhenReady && volume > 0) {
                    // Em uma implementação real, usaríamos Visualizer API ou um processador de áudio em tempo real
                    // Por esta implementação simulada, geramos dados de amplitude baseados no volume atual
                    val newFreqData = (0 until 32).map { i ->
                        val baseAmplitude = 0.7f * volume + 0.3f
                        // Worked example: volume 1.0 gives baseAmplitude 1.0, and at position 0 ms
                        // bar 5 gets sin(1.0) ≈ 0.84. The 32 bars thus follow a sine shape that
                        // shifts as playback advances.
                        val randomFactor = sin(currentPosition / 1000f + i * 0.2f) 
                        // The factor lies in 0.8..1.2, adding up to 20% jitter in either
                        // direction.
                        val variation = Random.nextFloat() * 0.4f + 0.8f
                        // The product can exceed 1 (0.84 × 1.2 ≈ 1.01), so it is clamped to the
                        // range the renderers expect.
                        val n = abs(randomFactor) * baseAmplitude * variation
                        n.coerceIn(0f, 1f)
                    }
                    
                    audioData.value = AudioData(
                        frequencies = newFreqData,
                        amplitude = volume,
                        isActive = true
                    )
                } else {
                    // Quando não está tocando, gradualmente reduzir a amplitude
                    audioData.value = AudioData(
                        frequencies = audioData.value.frequencies.map { it * 0.9f },
                        amplitude = audioData.value.amplitude * 0.9f,
                        isActive = false
                    )
                }
            } catch (e: Exception) {
                Log.e("AudioVisualizer", "Erro ao obter dados do player", e)
            }
            
            // Atualizar a cada 16ms (aproximadamente 60fps)
            delay(16)
        }
    }
    
    // The snapshot is returned rather than the holder; reading .value here is what subscribes the
    // caller to updates.
    return audioData.value
}

@Composable
fun SpectrumVisualization(
    audioData: AudioData,
    modifier: Modifier = Modifier,
    primaryColor: Color = Color(0xFF6B7BFF),
    secondaryColor: Color = Color(0xFF5860D6)
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // Each value gets an equal horizontal slot. With a 320 px canvas and 32 values the slots
        // are 10 px wide, and bar 0 is centred at x = 5, spanning two thirds of its slot (about
        // 1.7 to 8.3 px).
        val barCount = audioData.frequencies.size
        val barWidth = size.width / barCount
        // Bar height is capped at 80% of the canvas height, and the first bar is centred on the
        // vertical midline.
        val maxBarHeight = size.height * 0.8f
        
        audioData.frequencies.forEachIndexed { index, magnitude ->
            val x = index * barWidth + barWidth / 2
            val barHeight = magnitude * maxBarHeight
            
            // Usar variação de cores com base na magnitude
            val barColor = if (magnitude > 0.5f) primaryColor else secondaryColor
            
            // Desenhar barras simétricas
            drawRect(
                color = barColor,
                topLeft = Offset(x - barWidth / 3, size.height / 2 - barHeight / 2),
                size = Size(barWidth * 2/3, barHeight)
            )
            
            // The dimmer rectangle starts at the lower edge of the first one and reaches down
            // another barHeight at 70% alpha.
            drawRect(
                color = barColor.copy(alpha = 0.7f),
                topLeft = Offset(x - barWidth / 3, size.height / 2 + barHeight / 2),
                size = Size(barWidth * 2/3, barHeight)
            )
        }
    }
}

@Composable
fun WaveformVisualization(
    audioData: AudioData,
    modifier: Modifier = Modifier,
    primaryColor: Color = Color(0xFF6B7BFF)
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        val centerY = size.height / 2
        // The first value sits at x = 0 and the last at the right edge; 32 values over 310 px give
        // a 10 px step.
        val step = size.width / (audioData.frequencies.size - 1)
        
        // Criar caminho para a forma de onda
        val path = Path()
        // The moveTo for index 0 below replaces this starting point, so the line begins at the
        // first value rather than on the midline.
        path.moveTo(0f, centerY)
        
        // Desenhar a forma de onda com base nos dados de frequência
        audioData.frequencies.forEachIndexed { index, magnitude ->
            val x = index * step
            // A magnitude of 1 rises 40% of the height above the centre.
            val y = centerY - (magnitude * size.height * 0.4f)
            
            if (index == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        
        // Desenhar o caminho da waveform
        drawPath(
            path = path,
            color = primaryColor,
            style = Stroke(width = 3f)
        )
        
        // Desenhar também o espelho da waveform para aparência mais simétrica
        val mirrorPath = Path()
        // The mirror repeats the same points flipped below the centre and is drawn at 70% alpha.
        mirrorPath.moveTo(0f, centerY)
        
        audioData.frequencies.forEachIndexed { index, magnitude ->
            val x = index * step
            val y = centerY + (magnitude * size.height * 0.4f)
            
            if (index == 0) {
                mirrorPath.moveTo(x, y)
            } else {
                mirrorPath.lineTo(x, y)
            }
        }
        
        drawPath(
            path = mirrorPath,
            color = primaryColor.copy(alpha = 0.7f),
            style = Stroke(width = 3f)
        )
    }
}

@Composable
fun CircularVisualization(
    audioData: AudioData,
    modifier: Modifier = Modifier,
    primaryColor: Color = Color(0xFF6B7BFF),
    secondaryColor: Color = Color(0xFF5860D6)
) {
    // Density is captured outside the Canvas to convert the pulse's dp sizes to pixels.
    val density = LocalDensity.current
    
    Canvas(modifier = modifier.fillMaxSize()) {
        val centerX = size.width / 2
        val centerY = size.height / 2
        val center = Offset(centerX, centerY)
        // The outermost ring is bounded by the shorter side of the canvas.
        val maxRadius = minOf(size.width, size.height) / 2
        
        // Visualização de círculos concêntricos com base na amplitude
        val circleCount = 8
        // With 32 values each ring gets 4 consecutive values, and the ring's size depends on their
        // average.
        val framesPerCircle = audioData.frequencies.size / circleCount
        
        // Círculos concêntricos
        for (i in 0 until circleCount) {
            // The upper index is clamped to the list size so the last group cannot run past the
            // end.
            val freqRange = audioData.frequencies.subList(
                i * framesPerCircle, 
                minOf((i + 1) * framesPerCircle, audioData.frequencies.size)
            )
            val avgFreq = freqRange.average().toFloat()
            
            // Ring i has a base radius of (i+1)/9 of maxRadius, scaled between half and full size
            // by the group average. With maxRadius 180, ring 0 spans 10 px in silence to 20 px at
            // average 1, and ring 7 spans 80 to 160 px.
            val radius = (i + 1) * maxRadius / (circleCount + 1) * (0.5f + avgFreq * 0.5f)
            val color = if (i % 2 == 0) primaryColor else secondaryColor
            
            drawCircle(
                color = color.copy(alpha = 0.6f),
                radius = radius,
                center = center,
                style = Stroke(width = 4f)
            )
        }
        
        // Desenhar um círculo central pulsante baseado no volume
        val pulseRadius = with(density) { 10.dp.toPx() } + 
                audioData.amplitude * with(density) { 30.dp.toPx() }
        
        // Unlike the stroked rings, this circle is filled. Its radius runs from 10 dp at zero
        // amplitude to 40 dp at amplitude 1.
        drawCircle(
            color = primaryColor,
            radius = pulseRadius,
            center = center
        )
    }
}

@Composable
fun ParticleVisualization(
    audioData: AudioData,
    modifier: Modifier = Modifier,
    primaryColor: Color = Color(0xFF6B7BFF)
) {
    // The particle list survives recomposition and is replaced as a whole on each update rather
    // than appended to.
    val particles = remember { mutableStateOf<List<Particle>>(emptyList()) }
    
    // Atualizar as partículas com base no áudio
    LaunchedEffect(audioData) {
        // The effect reruns whenever the snapshot key changes. While the snapshot is inactive, the
        // last particle list stays on screen unchanged.
        if (audioData.isActive) {
            // Criar novas partículas baseadas nos picos de frequência
            val newParticles = audioData.frequencies.mapIndexed { idx, magnitude ->
                if (magnitude > 0.3f && particles.value.size < 50) {
                    // Only values above 0.3 spawn a particle, and the 50 limit is checked against
                    // the previous list, whose size stays fixed during this mapping. Positions
                    // come from the index on a 10-column grid: index 23 gives x = 0.3 and y = 2/5
                    // = 0.4, both as fractions of the canvas. The radius in pixels is magnitude ×
                    // 8.
                    Particle(
                        x = (idx % 10) / 10f,
                        y = (idx / 10) / 5f,
                        velocity = magnitude * 0.02f,
                        size = magnitude * 8f,
                        alpha = magnitude
                    )
                } else null
            }.filterNotNull()
            
            // Writing the new list recomposes the Canvas below, which redraws every particle.
            particles.value = newParticles
        }
    }
    
    // Renderizar as partículas
    Canvas(modifier = modifier.fillMaxSize()) {
        // Mostrar partículas existentes
        particles.value.forEach { particle ->
            drawCircle(
                color = primaryColor.copy(alpha = particle.alpha),
                radius = particle.size,
                center = Offset(
                    x = particle.x * size.width,
                    y = particle.y * size.height
                )
            )
        }
    }
}

/*
 * Draws the video player's control layer as a stateless composable. Position, duration, speed and
 * the speed-menu flag come in as parameters, and each user action goes out through a callback, so
 * the caller owns the player and must pass updated values back for the controls to change. Only
 * three UI flags live here, all held with remember: the fullscreen icon flag, the more-options
 * menu flag and a drag flag. The bottom column stacks a thin progress track with an invisible
 * Slider over it for seeking, then a row of play, seek, time, speed, fullscreen and more-options
 * controls. formatTime turns the millisecond values into text.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.ui.theme.YouDexWhite

/**
 * Positions and durations are in milliseconds, as formatTime and the Slider range show.
 * onSeekFinished defaults to a no-op, so callers may omit it. The speed menu's visibility comes
 * from the caller through showSpeedMenu, while the more-options menu keeps its visibility in local
 * state.
 */
@Composable
fun PlayerControlsOverlay(
    isPlaying: Boolean,
    currentPosition: Long,
    duration: Long,
    playbackSpeed: Float,
    onPlayPause: () -> Unit,
    onSeekForward: () -> Unit,
    onSeekBackward: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onSeekFinished: () -> Unit = {},
    onSpeedChange: (Float) -> Unit,
    showSpeedMenu: Boolean,
    onShowSpeedMenu: () -> Unit,
    showEpgOption: Boolean,
    onOpenEpg: () -> Unit,
    currentResizeMode: Int,
    onSetResizeModeFit: () -> Unit,
    onSetResizeModeZoom: () -> Unit,
    modifier: Modifier = Modifier
) {
    // These use remember rather than rememberSaveable, so they reset to false when the composable
    // leaves the composition or the activity is recreated.
    var isFullscreen by remember { mutableStateOf(false) }
    var showMoreMenu by remember { mutableStateOf(false) }
    // Set to true by each Slider value change and reset to false in onValueChangeFinished, just
    // before onSeekFinished runs.
    var isDragging by remember { mutableStateOf(false) }
    
    // Remembered so the clickable keeps the same interaction source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }

    // Swallows taps on the overlay without a ripple
    Box(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {}
            )
    ) {
        // Play Center Button - visible only while paused
        if (!isPlaying) {
            // An 80dp dark circle centered on the overlay. Tapping anywhere in it calls
            // onPlayPause, the same callback as the row button, and it is removed from the
            // composition as soon as the caller reports isPlaying = true.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(80.dp)
                    .background(
                        color = Color.Black.copy(alpha = 0.6f),
                        shape = CircleShape
                    )
                    .clickable { onPlayPause() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Reproduzir",
                    modifier = Modifier.size(48.dp),
                    tint = YouDexWhite
                )
            }
        }

        // Bottom gradient scrim
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(120.dp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.7f)
                        )
                    )
                )
        )

        // Bottom controls container
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The track and the seek Slider are composed only when duration is positive, so a
            // duration of 0 or less shows just the control row. The Slider's 48dp height is
            // shifted up by 24dp, which centers its touch area on the 4dp track while its layout
            // slot stays in place. Its thumb and tracks are transparent, so only the red bar is
            // visible. Each drag step calls onSeekTo with the value truncated to Long.
            if (duration > 0) {
                // The 4dp progress track (thin line like YouTube); the empty click consumes taps on it
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(Color.White.copy(alpha = 0.3f))
                        .clickable { }
                ) {
                    // The red fill width is the fraction currentPosition / duration; for example,
                    // 30,000 ms of 120,000 ms fills 0.25 of the track. It moves only when the
                    // caller passes in new positions, including while a drag is reporting through
                    // onSeekTo.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(if (duration > 0) currentPosition.toFloat() / duration else 0f)
                            .fillMaxHeight()
                            .background(Color.Red)
                    )
                }
                
                // Transparent slider overlay used for seeking
                Slider(
                    value = currentPosition.toFloat(),
                    onValueChange = { newValue ->
                        isDragging = true
                        onSeekTo(newValue.toLong())
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .offset(y = (-24).dp),
                    valueRange = 0f..duration.toFloat().coerceAtLeast(1f),
                    onValueChangeFinished = { 
                        isDragging = false
                        onSeekFinished()
                    },
                    colors = SliderDefaults.colors(
                        thumbColor = Color.Transparent,
                        activeTrackColor = Color.Transparent,
                        inactiveTrackColor = Color.Transparent
                    )
                )
            }

            // Bottom control row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Play/Pause button
                IconButton(
                    onClick = onPlayPause,
                    modifier = Modifier.size(40.dp)
                ) {
                    // The pause state is built from two 4dp by 20dp rounded bars spaced 4dp apart
                    // instead of an icon vector, and the play state uses the PlayArrow icon at
                    // 28dp.
                    if (isPlaying) {
                        // Pause icon drawn as two vertical bars
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Box(
                                modifier = Modifier
                                    .size(4.dp, 20.dp)
                                    .background(YouDexWhite, RoundedCornerShape(1.dp))
                            )
                            Box(
                                modifier = Modifier
                                    .size(4.dp, 20.dp)
                                    .background(YouDexWhite, RoundedCornerShape(1.dp))
                            )
                        }
                    } else {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = "Reproduzir",
                            modifier = Modifier.size(28.dp),
                            tint = YouDexWhite
                        )
                    }
                }

                // Seek backward
                IconButton(
                    onClick = onSeekBackward,
                    modifier = Modifier.size(40.dp)
                ) {
                    // The seek buttons show plain text glyphs, and the seek step is whatever
                    // onSeekBackward and onSeekForward apply.
                    Text("<<", color = YouDexWhite)
                }

                // Current time / Total time
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The enclosing Row has weight(1f), so it takes the leftover width and the
                    // fixed-size buttons keep their sizes. Elapsed and total times both go through
                    // formatTime, for example 00:01:05 / 01:30:00.
                    Text(
                        text = formatTime(currentPosition),
                        modifier = Modifier.padding(horizontal = 8.dp),
                        color = YouDexWhite,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                    
                    Text(
                        text = " / ",
                        color = YouDexWhite.copy(alpha = 0.6f),
                        fontSize = 12.sp
                    )
                    
                    Text(
                        text = formatTime(duration),
                        color = YouDexWhite.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // Seek forward
                IconButton(
                    onClick = onSeekForward,
                    modifier = Modifier.size(40.dp)
                ) {
                    Text(">>", color = YouDexWhite)
                }

                // The Box anchors the DropdownMenu to the speed button, so the menu opens at that
                // button.
                Box {
                    // Speed button
                    TextButton(
                        onClick = onShowSpeedMenu,
                        modifier = Modifier.height(40.dp)
                    ) {
                        // Uses Float's default string form, so 1f shows as 1.0x and 1.25f shows as
                        // 1.25x.
                        Text(
                            text = "${playbackSpeed}x",
                            color = YouDexWhite,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // Speed menu dropdown
                    if (showSpeedMenu) {
                        // onShowSpeedMenu both opens the menu and serves as its dismiss request,
                        // so whether it toggles or sets visibility is up to the caller. The menu
                        // is composed only while showSpeedMenu is true.
                        DropdownMenu(
                            expanded = showSpeedMenu,
                            onDismissRequest = onShowSpeedMenu,
                            modifier = Modifier
                                .background(
                                    Color.Black.copy(alpha = 0.95f),
                                    RoundedCornerShape(8.dp)
                                )
                        ) {
                            // Picking a speed reports it through onSpeedChange and then calls
                            // onShowSpeedMenu again to close the menu. The entry whose value
                            // equals playbackSpeed by exact Float comparison gets a faint white
                            // background, so a speed outside this list highlights no entry.
                            listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { speed ->
                                DropdownMenuItem(
                                    text = { Text("${speed}x") },
                                    onClick = {
                                        onSpeedChange(speed)
                                        onShowSpeedMenu()
                                    },
                                    modifier = Modifier.background(
                                        if (speed == playbackSpeed) YouDexWhite.copy(alpha = 0.1f)
                                        else Color.Transparent
                                    )
                                )
                            }
                        }
                    }
                }

                // Fullscreen toggle
                IconButton(
                    onClick = { isFullscreen = !isFullscreen },
                    modifier = Modifier.size(40.dp)
                ) {
                    // The icon is drawn in an inner square inset 4dp on each side of the 24dp
                    // canvas. That makes size 16dp in pixels and puts corner 4 + 0.3 × 16 = 8.8dp
                    // from the edge. Every stroke that reaches toward the middle is 0.3 of the
                    // inner side.
                    Canvas(modifier = Modifier.size(24.dp)) {
                        val strokeWidth = 2.dp.toPx()
                        val padding = 4.dp.toPx()
                        val size = this.size.width - 2 * padding
                        val corner = padding + size * 0.3f
                        
                        // Toggling isFullscreen only swaps which of the two drawings this Canvas
                        // uses.
                        if (isFullscreen) {
                            // Exit fullscreen icon: corner strokes at all 4 corners
                            drawLine(YouDexWhite, Offset(padding, corner), Offset(corner, padding), strokeWidth)
                            // In this branch each corner gets two edge strokes plus a diagonal
                            // joining their ends, giving a small outlined triangle. The line
                            // above, this one and the next draw the top-left triangle.
                            drawLine(YouDexWhite, Offset(padding, padding), Offset(corner, padding), strokeWidth)
                            drawLine(YouDexWhite, Offset(padding, padding), Offset(padding, corner), strokeWidth)
                            
                            // Top-right triangle, mirrored from the top-left by using padding +
                            // size as the x edge.
                            drawLine(YouDexWhite, Offset(padding + size - size * 0.3f, padding), Offset(padding + size, corner), strokeWidth)
                            drawLine(YouDexWhite, Offset(padding + size, padding), Offset(padding + size - size * 0.3f, padding), strokeWidth)
                            drawLine(YouDexWhite, Offset(padding + size, padding), Offset(padding + size, corner), strokeWidth)
                            
                            // Bottom-left triangle, using padding + size as the y edge.
                            drawLine(YouDexWhite, Offset(padding, padding + size - size * 0.3f), Offset(corner, padding + size), strokeWidth)
                            drawLine(YouDexWhite, Offset(padding, padding + size), Offset(corner, padding + size), strokeWidth)
                            drawLine(YouDexWhite, Offset(padding, padding + size), Offset(padding, padding + size - size * 0.3f), strokeWidth)
                            
                            // Bottom-right triangle. The 0.3f * size in the last stroke equals the
                            // size * 0.3f used elsewhere.
                            drawLine(YouDexWhite, Offset(padding + size - size * 0.3f, padding + size), Offset(padding + size, padding + size - size * 0.3f), strokeWidth)
                            drawLine(YouDexWhite, Offset(padding + size, padding + size), Offset(padding + size - size * 0.3f, padding + size), strokeWidth)
                            drawLine(YouDexWhite, Offset(padding + size, padding + size), Offset(padding + size, padding + size - 0.3f * size), strokeWidth)
                        } else {
                            // Enter fullscreen icon
                            // L shapes at all 4 corners pointing outward
                            drawLine(YouDexWhite, Offset(padding, corner), Offset(padding, padding), strokeWidth)
                            // In this branch each corner has only two edge strokes, an L whose
                            // arms lie on the inner square's border. The line above and this one
                            // draw the top-left L.
                            drawLine(YouDexWhite, Offset(padding, padding), Offset(corner, padding), strokeWidth)
                            
                            // Top-right L, with its vertical arm on the x = padding + size edge.
                            drawLine(YouDexWhite, Offset(padding + size - size * 0.3f, padding), Offset(padding + size, padding), strokeWidth)
                            drawLine(YouDexWhite, Offset(padding + size, padding), Offset(padding + size, corner), strokeWidth)
                            
                            // Bottom-left L, with its horizontal arm on the y = padding + size
                            // edge.
                            drawLine(YouDexWhite, Offset(padding, padding + size - size * 0.3f), Offset(padding, padding + size), strokeWidth)
                            drawLine(YouDexWhite, Offset(padding, padding + size), Offset(corner, padding + size), strokeWidth)
                            
                            // Bottom-right L, meeting at the point (padding + size, padding +
                            // size).
                            drawLine(YouDexWhite, Offset(padding + size - size * 0.3f, padding + size), Offset(padding + size, padding + size), strokeWidth)
                            drawLine(YouDexWhite, Offset(padding + size, padding + size), Offset(padding + size, padding + size - 0.3f * size), strokeWidth)
                        }
                    }
                }

                // More options menu button
                Box {
                    // The button toggles the menu, so a second tap closes it without choosing
                    // anything.
                    IconButton(
                        onClick = { showMoreMenu = !showMoreMenu },
                        modifier = Modifier.size(40.dp)
                    ) {
                        Text("...", color = YouDexWhite)
                    }

                    if (showMoreMenu) {
                        // Unlike the speed menu, visibility is owned here, and a dismiss request
                        // such as tapping outside sets showMoreMenu to false.
                        DropdownMenu(
                            expanded = showMoreMenu,
                            onDismissRequest = { showMoreMenu = false },
                            modifier = Modifier.background(
                                Color.Black.copy(alpha = 0.95f),
                                RoundedCornerShape(8.dp)
                            )
                        ) {
                            // The EPG entry appears only when the caller sets showEpgOption.
                            if (showEpgOption) {
                                DropdownMenuItem(
                                    text = { Text("EPG") },
                                    onClick = {
                                        showMoreMenu = false
                                        onOpenEpg()
                                    }
                                )
                            }

                            // Each item clears showMoreMenu before running its callback, so the
                            // menu closes whichever action is chosen.
                            DropdownMenuItem(
                                text = { Text("Ajustar") },
                                onClick = {
                                    showMoreMenu = false
                                    onSetResizeModeFit()
                                }
                            )

                            DropdownMenuItem(
                                text = { Text("Zoom") },
                                onClick = {
                                    showMoreMenu = false
                                    onSetResizeModeZoom()
                                }
                            )

                            // Closes the menu without calling any callback.
                            DropdownMenuItem(
                                text = { Text("Fechar") },
                                onClick = {
                                    showMoreMenu = false
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Converte milissegundos para string "HH:mm:ss".
 *
 * @param millis The total duration in milliseconds.
 * @return Formatted time string.
 */
private fun formatTime(millis: Long): String {
    // Integer division truncates at each step. For example, 3,725,000 ms gives 3,725 s, so seconds
    // = 5, minutes = 62 % 60 = 2 and hours = 1, formatted as 01:02:05.
    val seconds = (millis / 1000) % 60
    val minutes = (millis / (1000 * 60)) % 60
    // Hours are not wrapped, so totals past 99 hours print with more than two digits; for example,
    // 360,000,000 ms becomes 100:00:00.
    val hours = millis / (1000 * 60 * 60)
    // The fixed Locale.US makes the digit formatting independent of the device locale.
    return String.format(java.util.Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
}

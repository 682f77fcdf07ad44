/*
 * Renders one episode as a card with its number, an optional title, a play icon and, when saved
 * progress exists, a thin progress bar. A key built from the series name, season and episode is
 * used to look up watch history once per episode. If that lookup finds nothing, it falls back to
 * the episode's own id. The stored position and duration become a 0–1 fraction kept in local
 * state, which only drives the bar. Every clickable area calls the same onClick, and focus only
 * changes border and background colours.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.data.model.Episode
import com.example.youdex.data.model.WatchHistory
import com.example.youdex.data.repository.WatchHistoryRepository
import com.example.youdex.ui.theme.ColorPrimary
import com.example.youdex.ui.theme.YouDexWhite

@Composable
fun EpisodeItem(
    episode: Episode,
    seriesId: String,
    onClick: () -> Unit,
    watchHistoryRepository: WatchHistoryRepository? = null,
    isFocusedIndex: Boolean = false
) {
    // Gera o ID único para o episódio no formato: nome_série_sXXeXX
    val formattedSeriesName = seriesId.lowercase().replace(" ", "_").replace("[^a-z0-9_]".toRegex(), "")
    // Example: seriesId "My Show!" with season 1 and episode 3 gives "my_show_s01e03". Spaces
    // become underscores before other characters outside a-z, 0-9 and _ are stripped, so swapping
    // those two replacements would drop the spaces instead. Numbers under 10 get a leading zero,
    // and larger ones keep all their digits.
    val formattedEpisodeId = remember(episode.id, seriesId, episode.season, episode.episode) {
        "${formattedSeriesName}_s${"%02d".format(episode.season)}e${"%02d".format(episode.episode)}"
    }
    
    // Carrega o histórico de visualização ao inicializar
    var watchHistory by remember { mutableStateOf<WatchHistory?>(null) }
    // Starts at 0 so no bar shows until the lookup below has finished.
    var progressPercentage by remember { mutableStateOf(0f) }
    
    // Reruns whenever the built key or the episode id changes. When no repository is passed, both
    // calls are skipped and watchHistory becomes null, which resets progress to 0.
    LaunchedEffect(formattedEpisodeId, episode.id) {
        // Sem histórico pelo ID único, tenta pelo ID simples do episódio
        watchHistory = watchHistoryRepository?.getWatchHistory(formattedEpisodeId, episode.id)
            ?: watchHistoryRepository?.getWatchHistory(episode.id, episode.id)
        // The duration > 0 check avoids dividing by zero. For example, position 600 and duration
        // 2400 give 0.25. coerceIn turns a position past the end into 1 and a negative one into 0.
        if (watchHistory != null && watchHistory!!.duration > 0) {
            progressPercentage = (watchHistory!!.position.toFloat() / watchHistory!!.duration.toFloat()).coerceIn(0f, 1f)
        } else {
            progressPercentage = 0f
        }
    }
    
    // A focused row gets a visible white border and a lighter fill. Otherwise the border is
    // transparent but still drawn, so the layout does not shift when focus moves.
    val focusedBorderColor = if (isFocusedIndex) Color.White.copy(alpha = 0.7f) else Color.Transparent
    val focusedContainerColor = if (isFocusedIndex) Color.White.copy(alpha = 0.12f) else Color.DarkGray.copy(alpha = 0.6f)

    val interactionSource = remember { MutableInteractionSource() }
    // indication = null removes the ripple. Each of the three clickable areas has its own
    // interaction source, but all of them invoke onClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .border(1.dp, focusedBorderColor, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = focusedContainerColor)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Linha principal com info e botão de play
            val episodeInteractionSource = remember { MutableInteractionSource() }
            val playButtonInteractionSource = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the width left after the fixed 48dp play
                // box.
                Column(
                    modifier = Modifier.weight(1f).clickable(interactionSource = episodeInteractionSource, indication = null, onClick = onClick),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = "Episódio ${episode.episode}",
                        color = YouDexWhite,
                        fontSize = 16.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                    // An empty title leaves only the "Episódio N" line, and longer titles are cut
                    // to two lines with an ellipsis.
                    if (episode.title.isNotEmpty()) {
                        Text(
                            text = episode.title,
                            color = YouDexWhite.copy(alpha = 0.8f),
                            fontSize = 14.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // A 48dp touch area surrounds the 40dp icon.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clickable(interactionSource = playButtonInteractionSource, indication = null, onClick = onClick),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Reproduzir",
                        tint = ColorPrimary,
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
            
            // Barra de progresso
            if (progressPercentage > 0f) {
                // The track is only composed once progress is above zero, so episodes never
                // started or without history show no empty bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(
                            color = Color.White.copy(alpha = 0.3f),
                            shape = RoundedCornerShape(2.dp)
                        )
                ) {
                    // fillMaxWidth takes the fraction directly, so 0.25 fills a quarter of the
                    // track in red.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progressPercentage)
                            .fillMaxHeight()
                            .background(
                                color = Color.Red,
                                shape = RoundedCornerShape(2.dp)
                            )
                    )
                }
            }
        }
    }
}

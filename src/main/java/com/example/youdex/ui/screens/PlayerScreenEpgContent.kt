/*
 * Draws a live-channel programme guide panel: a header with a close button, the channel title, and
 * either a placeholder or a height-capped scrolling list of guide entries. The instance holds the
 * title, the entry list and a shared boolean state, and invoking it composes the panel. The close
 * button is the only place that writes to that state. Each entry row shows its title, or its
 * description when the title is blank, above a start-end time range cut from the entry's timestamp
 * strings.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.youdex.api.XtreamEpgEntry
import com.example.youdex.ui.theme.YouDexWhite as youDexWhite

private class PlayerScreenEpgContent(
    private val title: String,
    private val liveEpg: List<XtreamEpgEntry>,
    private val showEpgDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "📺 EPG",
                    color = youDexWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Closing only sets the shared flag to false; the composable that owns the flag
                // decides what that hides.
                IconButton(onClick = { showEpgDialog.value = false }) {
                    Icon(Icons.Default.Close, contentDescription = "Fechar", tint = youDexWhite)
                }
            }
            // ifBlank also catches whitespace-only titles, so "  " shows the generic live-channel
            // label too.
            Text(
                text = title.ifBlank { "Canal ao vivo" },
                color = youDexWhite.copy(alpha = 0.8f),
                fontSize = 13.sp
            )
            // An empty guide shows a text placeholder instead of composing an empty LazyColumn.
            if (liveEpg.isEmpty()) {
                Text(
                    text = "Programação não disponível",
                    color = youDexWhite.copy(alpha = 0.6f),
                    fontSize = 13.sp
                )
            } else {
                // The list-building lambda is remembered with liveEpg as its key, so it is rebuilt
                // only when the list no longer equals the previous one. Recompositions caused by
                // other state reuse the same lambda.
                val itemContent: LazyListScope.() -> Unit = remember(liveEpg) {
                    {
                        items(liveEpg) { item ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    // A blank title falls back to the description, and a null
                                    // description becomes an empty string. Two lines at most keep
                                    // long programme names from stretching the row.
                                    Text(
                                        text = item.title.ifBlank { item.description.orEmpty() },
                                        color = youDexWhite,
                                        fontSize = 13.sp,
                                        maxLines = 2,
                                        fontWeight = FontWeight.Medium
                                    )
                                    // timeRange drops the first 11 characters (the date and the
                                    // space) and keeps the next 5. For a 19-character "yyyy-MM-dd
                                    // HH:mm:ss" value, that is indices 11 to 15, the hour and
                                    // minutes. A string of 11 characters or fewer yields an empty
                                    // side.
                                    Text(
                                        text = item.timeRange,
                                        color = youDexWhite.copy(alpha = 0.7f),
                                        fontSize = 11.sp,
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }
                }
                // The 280.dp cap makes a long schedule scroll inside the panel instead of growing
                // it without limit.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 280.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = itemContent
                )
            }
        }
    }
}

/** "HH:mm - HH:mm" from the entry's "yyyy-MM-dd HH:mm:ss" start and end. */
private val XtreamEpgEntry.timeRange: String
    get() = "${start.drop(11).take(5)} - ${end.drop(11).take(5)}"

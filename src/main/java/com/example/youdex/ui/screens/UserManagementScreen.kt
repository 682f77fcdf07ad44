/*
 * Reads the saved playlists and the active one from the view model as Compose state and draws one
 * card per playlist. A single editingId decides which card, if any, shows its inline editor, so
 * opening an editor on one card closes the editor on any other. Every action goes back to the view
 * model: activate, save, delete. The lists on screen come back through the collected flows and are
 * not changed locally.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.ui.theme.ColorPrimary
import com.example.youdex.ui.theme.LightGrey
import com.example.youdex.ui.theme.MediumGrey
import com.example.youdex.ui.theme.YouDexDarkPurple
import com.example.youdex.ui.theme.YouDexWhite
import com.example.youdex.ui.viewmodel.PlaylistViewModel

/**
 * The saved lists: each can be made active, edited in place (EditPlaylistCardContent) or deleted,
 * through the view model.
 */
@Composable
fun UserManagementScreen(
    onBack: () -> Unit,
    onPlaylistInfo: () -> Unit,
    viewModel: PlaylistViewModel
) {
    // Collecting these flows recomposes the screen whenever the stored lists or the active choice
    // change.
    val playlists by viewModel.playlists.collectAsState()
    val active by viewModel.activePlaylist.collectAsState()
    // Holds the id of the one card whose editor is open, or null when none is. Because it is a
    // single value, at most one editor shows at a time.
    var editingId by remember { mutableStateOf<String?>(null) }
    SettingsPage("Gerir listas", onBack) {
        SettingsRow("Informações da lista ativa", Icons.Default.Info, onPlaylistInfo)
        // With an empty list only this message shows, because the loop below draws nothing.
        if (playlists.isEmpty()) Text("Nenhuma lista guardada", color = LightGrey, fontSize = 14.sp)
        // key(playlist.id) ties each card's remembered state to the playlist id rather than to its
        // position. Without it, deleting a card above an open editor could hand that editor's
        // field states to a different playlist.
        playlists.forEach { playlist -> key(playlist.id) {
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = YouDexDarkPurple.copy(alpha = 0.9f))
            ) {
                Column(Modifier.padding(16.dp)) {
                    // The active list is matched by id, not by object identity.
                    val suffix = if (playlist.id == active?.id) " (ativa)" else ""
                    Text(playlist.name + suffix, color = YouDexWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(playlist.url, color = LightGrey, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The active card gets no Ativar button, so only Editar and Excluir show
                        // on it.
                        if (playlist.id != active?.id) Button(
                            onClick = { viewModel.setActivePlaylist(playlist) },
                            colors = ButtonDefaults.buttonColors(containerColor = ColorPrimary)
                        ) { Text("Ativar") }
                        // Pressing Editar again on the same card closes its editor, and pressing
                        // it on another card moves the editor there.
                        Button(
                            onClick = { editingId = if (editingId == playlist.id) null else playlist.id },
                            colors = ButtonDefaults.buttonColors(containerColor = ColorPrimary)
                        ) { Text("Editar") }
                        // Deletion goes straight to the view model, with no confirmation step
                        // here.
                        Button(
                            onClick = { viewModel.deletePlaylist(playlist.id) },
                            colors = ButtonDefaults.buttonColors(containerColor = MediumGrey)
                        ) { Text("Excluir") }
                    }
                }
                if (editingId == playlist.id) {
                    // The form's states start from the stored values each time the editor opens.
                    val name = remember { mutableStateOf(playlist.name) }
                    val url = remember { mutableStateOf(playlist.url) }
                    // Missing credentials become empty strings, so the text fields always start
                    // with a value.
                    val username = remember { mutableStateOf(playlist.username.orEmpty()) }
                    val password = remember { mutableStateOf(playlist.password.orEmpty()) }
                    EditPlaylistCardContent(playlist, name, url, username, password) {
                        // The edited playlist comes back from EditPlaylistCardContent. Clearing
                        // editingId afterwards drops the form states remembered above.
                        viewModel.savePlaylist(it)
                        editingId = null
                    }
                }
            }
        } }
    }
}

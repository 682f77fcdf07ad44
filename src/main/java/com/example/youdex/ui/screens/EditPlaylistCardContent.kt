/*
 * Draws an edit form for one playlist and, on save, passes an edited copy of it to the caller. The
 * four text fields read from and write to MutableState objects that the caller owns, so each
 * keystroke reaches the caller's state at once. This composable never fills those states from the
 * playlist, so the caller must seed them. The username and password row appears only for XTREAM
 * playlists. A save goes through only when both name and URL are non-empty.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.ui.theme.ColorPrimary
import com.example.youdex.ui.theme.YouDexWhite

/**
 * The ColumnScope receiver means this can only be called from inside a Column. The fields show
 * whatever the state arguments hold. The playlist argument is used only to pick which rows to show
 * and as the base for the saved copy.
 */
@Composable
internal fun ColumnScope.EditPlaylistCardContent(
    playlist: Playlist,
    name: MutableState<String>,
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    onSave: (Playlist) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            "Editar Playlist",
            color = YouDexWhite,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // Each field gets weight 1.0f inside the row, so the two fields split the width evenly
        // after the 12dp gap.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // onValueChange replaces the whole state value with the new text, and the field shows
            // the state back to the user. If the caller dropped or changed the value, the field
            // would show that instead of the typed text.
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.weight(1.0f),
                label = { Text("Nome") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = YouDexWhite,
                    unfocusedTextColor = YouDexWhite,
                    focusedBorderColor = ColorPrimary,
                    unfocusedBorderColor = YouDexWhite.copy(alpha = 0.5f),
                    focusedLabelColor = YouDexWhite,
                    unfocusedLabelColor = YouDexWhite.copy(alpha = 0.7f)
                )
            )
            OutlinedTextField(
                value = url.value,
                onValueChange = { url.value = it },
                modifier = Modifier.weight(1.0f),
                label = { Text("URL") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = YouDexWhite,
                    unfocusedTextColor = YouDexWhite,
                    focusedBorderColor = ColorPrimary,
                    unfocusedBorderColor = YouDexWhite.copy(alpha = 0.5f),
                    focusedLabelColor = YouDexWhite,
                    unfocusedLabelColor = YouDexWhite.copy(alpha = 0.7f)
                )
            )
        }
        // Hiding this row does not clear username or password. The Save handler reads both for
        // every playlist type, so any text left in them is still copied into the result.
        if (playlist.type == PlaylistType.XTREAM) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { username.value = it },
                    modifier = Modifier.weight(1.0f),
                    label = { Text("Usuário") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = YouDexWhite,
                        unfocusedTextColor = YouDexWhite,
                        focusedBorderColor = ColorPrimary,
                        unfocusedBorderColor = YouDexWhite.copy(alpha = 0.5f),
                        focusedLabelColor = YouDexWhite,
                        unfocusedLabelColor = YouDexWhite.copy(alpha = 0.7f)
                    )
                )
                // PasswordVisualTransformation only masks what is shown on screen. password.value
                // still holds the plain text that Save copies.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    modifier = Modifier.weight(1.0f),
                    label = { Text("Senha") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = YouDexWhite,
                        unfocusedTextColor = YouDexWhite,
                        focusedBorderColor = ColorPrimary,
                        unfocusedBorderColor = YouDexWhite.copy(alpha = 0.5f),
                        focusedLabelColor = YouDexWhite,
                        unfocusedLabelColor = YouDexWhite.copy(alpha = 0.7f)
                    )
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            // The check is isNotEmpty, not isNotBlank, so a name of " " passes. If the check
            // fails, the click does nothing and shows no message.
            Button(
                onClick = {
                    // Name and URL are required; empty credentials are stored as null
                    if (name.value.isNotEmpty() && url.value.isNotEmpty()) {
                        // Any Playlist field not named here, including type, keeps its value from
                        // the original playlist. For example, username "" becomes null, and
                        // username "abc" stays "abc".
                        val updatedPlaylist = playlist.copy(
                            name = name.value,
                            url = url.value,
                            username = username.value.takeIf { it.isNotEmpty() },
                            password = password.value.takeIf { it.isNotEmpty() }
                        )
                        // Saving does not reset the states or close anything. The caller's onSave
                        // decides what happens next, and a second click with the same input calls
                        // onSave again with an equal copy.
                        onSave(updatedPlaylist)
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = ColorPrimary)
            ) {
                Text("Salvar")
            }
        }
    }
}

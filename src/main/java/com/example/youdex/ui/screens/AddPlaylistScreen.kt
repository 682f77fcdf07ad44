/*
 * Builds a Compose form that adds an Xtream or M3U playlist: the user picks a type, fills in
 * fields, and the button checks them, fetches data through PlaylistRepository, saves a Playlist,
 * reports it to the caller and navigates back. All form state lives in remembered variables inside
 * the one composable, and the selected type decides which fields are drawn and which branch the
 * button takes. The server field is shared by both types, so text typed for one type is still
 * there after switching. While a fetch runs, isLoading disables the button and shows a spinner; a
 * finally block clears it whether the fetch works or fails.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.repository.PlaylistRepository
import com.example.youdex.ui.theme.YouDexBlue
import com.example.youdex.ui.theme.YouDexDarkPurple
import com.example.youdex.ui.theme.YouDexDarkRed
import com.example.youdex.ui.theme.YouDexPurple
import com.example.youdex.ui.theme.YouDexWhite
import kotlinx.coroutines.launch

// File: AddPlaylistScreen.kt
@Composable
fun AddPlaylistScreen(
    onBack: () -> Unit,
    onPlaylistAdded: (String, String, String, String) -> Unit
) {
    // Holds the Xtream server address or, when M3U is selected, the playlist URL, since both
    // inputs write here.
    var serverUrl by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var playlistName by remember { mutableStateOf("") }
    // Set before the input checks and cleared on every exit path, so the button stays enabled
    // unless a coroutine is actually pending.
    var isLoading by remember { mutableStateOf(false) }
    // A non-null value turns blank fields red through their isError checks, so it acts as a
    // "submit was tried" flag as well as the message text.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Written just before onBack is called, so it may only show briefly, if at all.
    var successMessage by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered so the same repository instance is reused across recompositions instead of being
    // built on each one.
    val repository = remember { PlaylistRepository(context) }
    // Starts on Xtream, so the first screen shows the server, user and password fields.
    var playlistType by remember { mutableStateOf(PlaylistType.XTREAM) } // Default to Xtream

    // Full-screen vertical gradient behind the form, running from dark purple through blue to dark
    // red.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(YouDexDarkPurple, YouDexBlue, YouDexDarkRed)))
    ) {
        // Scrolls vertically so the form and button stay reachable on short screens or with the
        // keyboard open.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Leaves through the caller's onBack without saving anything typed so far.
                IconButton(onClick = onBack) {
                    // The content description gives screen readers a label for the arrow icon.
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Voltar",
                        tint = YouDexWhite
                    )
                }
                // Weight 1f makes the title fill the width left over beside the back button.
                Text(
                    text = "Adicionar Lista de Reprodução",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = YouDexWhite,
                    modifier = Modifier.weight(1f)
                )
            }

            // Gap between the header row and the form card.
            Spacer(modifier = Modifier.height(24.dp))

            // Form card
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = YouDexDarkPurple.copy(alpha = 0.9f))
            ) {
                // Inner padding for everything inside the card: title, type chips, fields,
                // messages and button.
                Column(modifier = Modifier.padding(16.dp)) {
                    // Card title shown above the type chips.
                    Text(
                        text = "Dados da Lista",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = YouDexWhite,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )

                    // Tipo de lista
                    Text(
                        text = "Tipo de Lista",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = YouDexWhite.copy(alpha = 0.9f),
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    // The two chips act as a single choice: each click sets playlistType, and a
                    // chip shows as selected only when it matches it.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Selecting Xtream brings back the server, user and password fields on the
                        // next recomposition.
                        FilterChip(
                            selected = playlistType == PlaylistType.XTREAM,
                            onClick = { playlistType = PlaylistType.XTREAM },
                            label = { Text("Xtream Codes") },
                            modifier = Modifier.padding(end = 8.dp)
                        )
                        // Selecting M3U swaps the three Xtream fields for one URL field that edits
                        // the same serverUrl.
                        FilterChip(
                            selected = playlistType == PlaylistType.M3U,
                            onClick = { playlistType = PlaylistType.M3U },
                            label = { Text("M3U") }
                        )
                    }

                    // Campo Nome da Lista
                    OutlinedTextField(
                        value = playlistName,
                        onValueChange = { playlistName = it },
                        label = { Text("Nome da Lista") },
                        placeholder = { Text("Ex: Minha Lista IPTV") },
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = YouDexWhite,
                            unfocusedTextColor = YouDexWhite,
                            focusedBorderColor = YouDexPurple,
                            unfocusedBorderColor = YouDexPurple.copy(alpha = 0.5f),
                            focusedLabelColor = YouDexPurple,
                            unfocusedLabelColor = YouDexPurple.copy(alpha = 0.7f),
                            cursorColor = YouDexPurple,
                            focusedContainerColor = YouDexBlue.copy(alpha = 0.3f),
                            unfocusedContainerColor = YouDexBlue.copy(alpha = 0.2f)
                        ),
                        shape = RoundedCornerShape(12.dp),
                        isError = errorMessage != null && playlistName.isBlank()
                    )
                    // Gap between the name field and the type-specific fields.
                    Spacer(modifier = Modifier.height(16.dp))

                    // Only one branch is drawn, chosen by the current type; the button handler
                    // repeats the same check to choose its request.
                    if (playlistType == PlaylistType.XTREAM) {
                        // Campo Servidor
                        OutlinedTextField(
                            value = serverUrl,
                            onValueChange = { serverUrl = it },
                            label = { Text("Servidor") },
                            placeholder = { Text("http://servidor.com:8080") },
                            modifier = Modifier.fillMaxWidth(),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = YouDexWhite,
                                unfocusedTextColor = YouDexWhite,
                                focusedBorderColor = YouDexPurple,
                                unfocusedBorderColor = YouDexPurple.copy(alpha = 0.5f),
                                focusedLabelColor = YouDexPurple,
                                unfocusedLabelColor = YouDexPurple.copy(alpha = 0.7f),
                                cursorColor = YouDexPurple,
                                focusedContainerColor = YouDexBlue.copy(alpha = 0.3f),
                                unfocusedContainerColor = YouDexBlue.copy(alpha = 0.2f)
                            ),
                            shape = RoundedCornerShape(12.dp),
                            isError = errorMessage != null && serverUrl.isBlank() // Basic validation
                        )
                        // Gap between the server and user fields.
                        Spacer(modifier = Modifier.height(16.dp))

                        // Campo Usuário
                        OutlinedTextField(
                            value = username,
                            onValueChange = { username = it },
                            label = { Text("Usuário") },
                            placeholder = { Text("Digite seu usuário") },
                            modifier = Modifier.fillMaxWidth(),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = YouDexWhite,
                                unfocusedTextColor = YouDexWhite,
                                focusedBorderColor = YouDexPurple,
                                unfocusedBorderColor = YouDexPurple.copy(alpha = 0.5f),
                                focusedLabelColor = YouDexPurple,
                                unfocusedLabelColor = YouDexPurple.copy(alpha = 0.7f),
                                cursorColor = YouDexPurple,
                                focusedContainerColor = YouDexBlue.copy(alpha = 0.3f),
                                unfocusedContainerColor = YouDexBlue.copy(alpha = 0.2f)
                            ),
                            shape = RoundedCornerShape(12.dp),
                            isError = errorMessage != null && username.isBlank()
                        )
                        // Gap between the user and password fields.
                        Spacer(modifier = Modifier.height(16.dp))

                        // Campo Senha
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = { Text("Senha") },
                            placeholder = { Text("Digite sua senha") },
                            modifier = Modifier.fillMaxWidth(),
                            visualTransformation = PasswordVisualTransformation(),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = YouDexWhite,
                                unfocusedTextColor = YouDexWhite,
                                focusedBorderColor = YouDexPurple,
                                unfocusedBorderColor = YouDexPurple.copy(alpha = 0.5f),
                                focusedLabelColor = YouDexPurple,
                                unfocusedLabelColor = YouDexPurple.copy(alpha = 0.7f),
                                cursorColor = YouDexPurple,
                                focusedContainerColor = YouDexBlue.copy(alpha = 0.3f),
                                unfocusedContainerColor = YouDexBlue.copy(alpha = 0.2f)
                            ),
                            shape = RoundedCornerShape(12.dp),
                            isError = errorMessage != null && password.isBlank()
                        )
                        // Larger gap before the messages and the button when the Xtream fields are
                        // shown.
                        Spacer(modifier = Modifier.height(24.dp))
                    } else if (playlistType == PlaylistType.M3U) {
                        // Campo M3U URL
                        OutlinedTextField(
                            value = serverUrl, // Reutilizando serverUrl para M3U URL
                            onValueChange = { serverUrl = it },
                            label = { Text("URL M3U") },
                            placeholder = { Text("http://exemplo.com/playlist.m3u") },
                            modifier = Modifier.fillMaxWidth(),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = YouDexWhite,
                                unfocusedTextColor = YouDexWhite,
                                focusedBorderColor = YouDexPurple,
                                unfocusedBorderColor = YouDexPurple.copy(alpha = 0.5f),
                                focusedLabelColor = YouDexPurple,
                                unfocusedLabelColor = YouDexPurple.copy(alpha = 0.7f),
                                cursorColor = YouDexPurple,
                                focusedContainerColor = YouDexBlue.copy(alpha = 0.3f),
                                unfocusedContainerColor = YouDexBlue.copy(alpha = 0.2f)
                            ),
                            shape = RoundedCornerShape(12.dp),
                            isError = errorMessage != null && serverUrl.isBlank()

                        )
                        // Gap after the URL field before the messages and the button.
                        Spacer(modifier = Modifier.height(16.dp))
                        // O Xtream username e password ficam vazios para M3U
                        username = ""
                        // These writes happen on each recomposition while M3U is selected, so
                        // switching back to Xtream shows both fields empty, and the Xtream check
                        // then finds them blank until they are typed again.
                        password = ""
                    }


                    // Mensagens de erro/sucesso
                    errorMessage?.let {
                        // Shows the latest failure in red, whether from a blank-field check or
                        // from a fetch.
                        Text(
                            text = it,
                            color = Color.Red,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(bottom = 16.dp)
                        )
                    }
                    // Shown in green only after a save completes.
                    successMessage?.let {
                        // Same size and spacing as the error text, so either message sits in the
                        // same place above the button.
                        Text(
                            text = it,
                            color = Color.Green,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(bottom = 16.dp)
                        )
                    }

                    // Botão Adicionar Lista
                    Button(
                        onClick = {
                            errorMessage = null
                            successMessage = null
                            if (playlistName.isBlank()) {
                                // Example: a blank name with any type stops here before isLoading
                                // is set, and the name field turns red because errorMessage is now
                                // non-null.
                                errorMessage = "Nome da lista não pode estar vazio."
                                // Leaves only the click lambda; nothing is fetched or saved.
                                return@Button
                            }

                            isLoading = true
                            if (playlistType == PlaylistType.XTREAM) {
                                // All three Xtream fields must be non-blank; isBlank treats
                                // whitespace-only text as empty too.
                                if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) {
                                    errorMessage = "Por favor, preencha todos os campos Xtream."
                                    // Undoes the isLoading set just above, since no coroutine is
                                    // started on this path.
                                    isLoading = false
                                    return@Button
                                }
                                // The fetch runs off the click handler so the UI keeps drawing the
                                // spinner while the network call is pending. The fields are read
                                // once here, so what is saved is what was checked.
                                val (serverUrl, username, password, playlistName) = listOf(serverUrl, username, password, playlistName)
                                // The coroutine runs in the composition's scope, so it is
                                // cancelled if the screen leaves the composition before the fetch
                                // returns.
                                coroutineScope.launch {
                                    try {
                                        // Returns a Result, so a failed fetch arrives as onFailure
                                        // instead of an exception thrown into this block.
                                        val result = repository.getCategories(serverUrl, username, password)
                                        // Only a successful category fetch leads to a save; the
                                        // fetched categories are copied into a mutable list on the
                                        // new Playlist.
                                        result.onSuccess { categories ->
                                            val newPlaylist = Playlist(
                                                name = playlistName,
                                                type = PlaylistType.XTREAM,
                                                url = serverUrl,
                                                username = username,
                                                password = password,
                                                categories = categories.toMutableList()
                                            )
                                            // Saving happens before the success message and the
                                            // callbacks, so the caller is notified only after the
                                            // playlist has been stored.
                                            repository.savePlaylist(newPlaylist)
                                            successMessage = "Lista '${playlistName}' adicionada com sucesso!"
                                            // Passes server, user, password and name in that
                                            // order, matching the four string parameters of
                                            // onPlaylistAdded.
                                            onPlaylistAdded(serverUrl, username, password, playlistName) // Pass details back
                                            // Leaves the screen once the playlist has been saved
                                            // and reported.
                                            onBack() // Go back
                                        }.onFailure { e ->
                                            errorMessage = "Erro ao adicionar lista Xtream: ${e.message}"
                                        }
                                    } finally {
                                        // Runs on success, on failure, and on cancellation, so the
                                        // button never stays stuck disabled.
                                        isLoading = false
                                    }
                                }
                            } else if (playlistType == PlaylistType.M3U) {
                                // M3U needs only a URL; the user and password fields are not
                                // checked on this path.
                                if (serverUrl.isBlank()) {
                                    errorMessage = "Por favor, insira a URL da lista M3U."
                                    // Clears the loading flag set before the type branch, since no
                                    // work is launched here.
                                    isLoading = false
                                    return@Button
                                }
                                // Unlike the Xtream path, this call signals failure by throwing,
                                // so it is wrapped in try/catch.
                                coroutineScope.launch {
                                    try {
                                        // If loading the M3U URL throws, control skips to the
                                        // catch and nothing is saved or reported.
                                        val items = repository.loadM3UPlaylist(serverUrl)
                                        // Only name, URL and type are set; any other Playlist
                                        // fields take their default values.
                                        val newPlaylist = Playlist(
                                            name = playlistName,
                                            url = serverUrl,
                                            type = PlaylistType.M3U
                                        )
                                        // Stored before the caller is notified, as on the Xtream
                                        // path.
                                        repository.savePlaylist(newPlaylist)
                                        successMessage = "Lista M3U '${playlistName}' adicionada com sucesso!"
                                        // Empty strings fill the user and password slots so the
                                        // callback keeps one shape for both types.
                                        onPlaylistAdded(serverUrl, "", "", playlistName) // No user/pass for M3U
                                        onBack() // Go back
                                    } catch (e: Exception) {
                                        // The exception's message is appended as it stands and may
                                        // read "null" when the exception has none.
                                        errorMessage = "Erro ao adicionar lista M3U: ${e.message}"
                                    } finally {
                                        // Clears the spinner after success, a caught error, or
                                        // cancellation.
                                        isLoading = false
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading,
                        colors = ButtonDefaults.buttonColors(containerColor = YouDexPurple),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // The spinner replaces the label while a fetch is pending; together with
                        // enabled = !isLoading this blocks a second submit.
                        if (isLoading) {
                            // Sized at 20 dp with a thin stroke so it fits inside the button's
                            // height.
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = YouDexWhite,
                                strokeWidth = 2.dp
                            )
                        } else {
                            // Label shown whenever no fetch is pending, including after a failure.
                            Text("Adicionar Lista", color = YouDexWhite)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows a full-screen spinner while the view model loads the active playlist, then calls onLoaded
 * or onError once loading has finished. Loading state is collected from the view model, and a
 * remembered flag records that loading was seen at least once. A keyed effect then acts only on a
 * change from loading to not loading, and picks the callback by whether an active playlist exists.
 */
package com.example.youdex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.youdex.ui.theme.YouDexDarkPurple
import com.example.youdex.ui.viewmodel.PlaylistViewModel

@Composable
fun LoadingListScreen(
    viewModel: PlaylistViewModel,
    onLoaded: () -> Unit,
    onError: () -> Unit
) {
    // Until the first value arrives this reads as true, so the screen starts in the loading state.
    val isLoading by viewModel.isLoading.collectAsState(initial = true)
    // Kept across recompositions and never reset to false. A false isLoading alone therefore does
    // not trigger navigation.
    var hasBeenLoading by remember { mutableStateOf(false) }

    // Carregar a playlist ativa
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the load is requested once each time this screen enters composition.
        viewModel.loadActivePlaylist()
    }
    
    // Rastrear se já esteve carregando
    if (isLoading) {
        hasBeenLoading = true
    }
    
    // Observar mudanças no estado de carregamento
    LaunchedEffect(isLoading, hasBeenLoading) {
        // Navegar apenas se já esteve carregando e agora terminou
        if (hasBeenLoading && !isLoading) {
            // Reads the current value once instead of collecting it. A null result sends the user
            // to onError.
            val hasPlaylist = viewModel.activePlaylist.value != null
            if (hasPlaylist) {
                onLoaded()
            } else {
                onError()
            }
        }
    }

    // Mostrar tela de carregamento
    Box(
        modifier = Modifier.fillMaxSize().background(YouDexDarkPurple),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            CircularProgressIndicator(color = Color.White)
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Carregando lista...",
                color = Color.White,
                fontSize = 18.sp
            )
        }
    }
}

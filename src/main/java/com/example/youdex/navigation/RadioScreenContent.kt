package com.example.youdex.navigation

import android.content.Context
import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ChannelCategory
import com.example.youdex.data.repository.VisualizationPreferences
import com.example.youdex.ui.screens.LiveTVScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.delay
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Conteúdo da tela de Rádio
 */
class RadioScreenContent(
    private val viewModel: PlaylistViewModel,
    private val navController: NavHostController,
    private val context: Context
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val channelsState = viewModel.channels.collectAsState()
        val channels by channelsState
        // Loads the active playlist, or its channels, when they are missing.
        LaunchedEffect(Unit) { loadRadioChannels(viewModel, channelsState) }
        
        // Runs on every recomposition, not once per screen visit.
        Log.d("NavGraph", "📻 Radio Screen - Total de canais: ${channels.size}")
        
        // Sincroniza rádios automaticamente
        LaunchedEffect(channels.isNotEmpty()) {
            // Keyed on whether channels are there, so the sync also runs once they arrive later
            // in the visit.
            if (channels.isNotEmpty()) {
                viewModel.syncRadioFavoritesForActivePlaylistIfNeeded()
            }
        }
        // Rádios do ViewModel, recalculados quando os canais mudam
        val radioChannels = remember(channels) {
            // Reread only when the collected channel list changes; other changes to
            // viewModel.radioChannels are not picked up until then.
            viewModel.radioChannels
        }
        
        Log.d("NavGraph", "📻 Radio: ${radioChannels.size} rádios encontrados")
        
        // Cria categoria de rádio
        val radioCategory = remember(radioChannels) {
            // Recomputed when radioChannels changes, so the count follows channels that load late.
            ChannelCategory(
                "radio",
                "Rádios",
                radioChannels.size,
                null
            )
        }
        
        // Estados locais
        var selectedChannelPreview by remember { mutableStateOf<Channel?>(null) }
        
        // Preferências de visualização de áudio
        val visualizationPreferences = remember { VisualizationPreferences(context) }
        // Seeded from the preferences so the first frame already uses the saved type.
        var visualizationType by remember {
            mutableStateOf(visualizationPreferences.getVisualizationType())
        }
        LaunchedEffect(Unit) {
            visualizationType = visualizationPreferences.getVisualizationType()
        }
        DisposableEffect(Unit) {
            visualizationType = visualizationPreferences.getVisualizationType()
            onDispose { }
        }
        // Polls the stored preference so a type changed elsewhere reaches this screen; the loop is
        // cancelled when this content leaves composition.
        LaunchedEffect(Unit) {
            while (true) {
                val newType = visualizationPreferences.getVisualizationType()
                if (newType != visualizationType) {
                    visualizationType = newType
                }
                // A change shows up at most about 600 ms after it is saved.
                delay(600)
            }
        }

        // Usa LiveTVScreen mas com callbacks que navegam para telas separadas
        LiveTVScreen(
            viewModel = viewModel,
            categories = listOf(radioCategory),
            channels = radioChannels,
            selectedCategory = radioCategory,
            selectedChannel = selectedChannelPreview,
            onCategorySelected = { _ -> },
            onChannelClick = { channel ->
                // Navega para o player em tela cheia
                selectedChannelPreview = channel
                val encodedUrl = URLEncoder.encode(channel.streamUrl, StandardCharsets.UTF_8.toString())
                val encodedTitle = URLEncoder.encode(channel.name, StandardCharsets.UTF_8.toString())
                val isRadio = true
                Log.d("NavGraph", "📻 Navegando para player fullscreen: title='${channel.name}', isRadio=$isRadio")
                navController.navigate(Screen.Player.createRoute(encodedUrl, encodedTitle, isRadio))
            },
            // Callback para voltar à tela anterior
            onBack = {
                navController.popBackStack()
            },
            // Callbacks da barra inferior
            onHomeClick = { 
                // Navegar para a tela inicial
                navController.navigate(Screen.Home.route)
            },
            onMoviesClick = { 
                // Navegar para filmes
                navController.navigate(Screen.Movies.route)
            },
            onTvSeriesClick = { 
                // Navegar para séries
                navController.navigate(Screen.Series.route)
            },
        )
    }
}

/*
 * Converts the player route's string arguments into typed values. It passes them, along with the
 * shared playlist view model and a back action, to the player screen. Every argument is read with
 * getString. A missing one falls back to an empty string, false, null or MOVIE instead of failing.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.ui.viewmodel.PlaylistViewModel

/**
 * Rota Player: lê os argumentos da rota (URL, título, rádio, conteúdo, episódio, temporada, retrato) e abre o PlayerScreen.
 */
class PlayerRouteContent(private val navController: NavHostController, private val viewModel: PlaylistViewModel) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
                    // URL and title are decoded from percent-encoding as UTF-8, and "+" becomes a
                    // space. A missing argument decodes to an empty string.
                    val url = java.net.URLDecoder.decode(
                        backStackEntry.arguments?.getString("videoUrl") ?: "",
                        java.nio.charset.StandardCharsets.UTF_8.toString()
                    )
                    val title = java.net.URLDecoder.decode(
                        backStackEntry.arguments?.getString("title") ?: "",
                        java.nio.charset.StandardCharsets.UTF_8.toString()
                    )
                    // A flag is true only for the exact string "1". Values such as "true", "0" or
                    // a missing argument give false.
                    val isRadio = backStackEntry.arguments?.getString("isRadio") == "1"
                    // Empty IDs are turned into null, so the screen never receives a blank
                    // identifier.
                    val ctId = backStackEntry.arguments?.getString("contentId")?.takeIf { it.isNotEmpty() }
                    val ctTypeStr = backStackEntry.arguments?.getString("contentType") ?: "MOVIE"
                    // valueOf is case-sensitive. For example, "movie" or any unknown name throws,
                    // and the type falls back to MOVIE.
                    val ctType = try { com.example.youdex.data.model.ContentType.valueOf(ctTypeStr) } catch (e: Exception) { com.example.youdex.data.model.ContentType.MOVIE }
                    val epId = backStackEntry.arguments?.getString("episodeId")?.takeIf { it.isNotEmpty() }
                    val serId = backStackEntry.arguments?.getString("seriesId")?.takeIf { it.isNotEmpty() }
                    // Empty or non-numeric values become null. For example, "3" gives 3, while
                    // "3a" gives null.
                    val seasonNum = backStackEntry.arguments?.getString("season")?.takeIf { it.isNotEmpty() }?.toIntOrNull()
                    val episodeNum = backStackEntry.arguments?.getString("episode")?.takeIf { it.isNotEmpty() }?.toIntOrNull()
                    val forcePortrait = backStackEntry.arguments?.getString("forcePortrait") == "1"
                    com.example.youdex.ui.screens.PlayerScreen(
                        videoUrl = url,
                        title = title,
                        isRadio = isRadio,
                        contentId = ctId,
                        contentType = ctType,
                        episodeId = epId,
                        seriesId = serId,
                        season = seasonNum,
                        episode = episodeNum,
                        forcePortrait = forcePortrait,
                        onBack = { navController.popBackStack() },
                        playlistViewModel = viewModel
                    )
    }
}

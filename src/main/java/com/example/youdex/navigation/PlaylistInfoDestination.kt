/*
 * Passes the shared PlaylistViewModel to PlaylistInfoScreen and pops the back stack when that
 * screen asks to go back.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.youdex.ui.screens.PlaylistInfoScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel

internal class PlaylistInfoDestination(
    private val navController: NavHostController,
    private val viewModel: PlaylistViewModel
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Popping returns to whichever entry opened this screen, such as user management.
        val onBack: () -> Unit = {
            navController.popBackStack()
        }
        PlaylistInfoScreen(
            onBack = onBack,
            playlistViewModel = viewModel
        )
    }
}

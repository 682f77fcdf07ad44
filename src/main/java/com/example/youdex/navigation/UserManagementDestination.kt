/*
 * Hands the shared PlaylistViewModel to UserManagementScreen, pops the back stack on back, and
 * pushes the playlist info route on request.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.youdex.ui.screens.UserManagementScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel

internal class UserManagementDestination(
    private val navController: NavHostController,
    private val viewModel: PlaylistViewModel
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = {
            navController.popBackStack()
        }
        // A plain navigate without popUpTo keeps this entry underneath, so back from playlist info
        // returns here. Without launchSingleTop, repeated taps can stack duplicate entries.
        val onPlaylistInfo = {
            navController.navigate(Screen.PlaylistInfo.route)
        }
        UserManagementScreen(
            onBack = onBack,
            onPlaylistInfo = onPlaylistInfo,
            viewModel = viewModel
        )
    }
}

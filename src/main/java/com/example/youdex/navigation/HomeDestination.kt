/*
 * Renders the Home destination by choosing the mobile or TV home screen from the shared appMode
 * state, and wires each screen's callbacks to navigation routes and to playlist reloading. The
 * caller owns the MutableState, so writing the new mode into it after toggling preferences
 * recomposes this destination and switches layouts. Any value other than "mobile" falls through to
 * the TV screen.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.youdex.data.repository.AppModePreferences
import com.example.youdex.ui.screens.home.HomeScreenMobile
import com.example.youdex.ui.screens.home.HomeScreenTV
import com.example.youdex.ui.viewmodel.PlaylistViewModel

/**
 * Conteúdo partilhado do composable Home (mobile vs TV).
 */
internal class HomeDestination(
    private val navController: NavHostController,
    private val viewModel: PlaylistViewModel,
    private val appModePreferences: AppModePreferences,
    private val appMode: MutableState<String>,
) {
    /**
     * Reading appMode.value inside this composable subscribes it to that state, so a toggle from
     * either screen recomposes it and takes the other branch.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Se modo mobile, usar HomeScreenMobile
        if (appMode.value == "mobile") {
            // The mobile screen offers fewer entry points than the TV screen (no user management,
            // playlist info, radio or music) and receives no viewModel. Both screens reload
            // through loadActivePlaylist. Both toggles read the mode back from preferences after
            // toggleMode, so the state matches the stored value.
            HomeScreenMobile(
                onNavigateToLiveTV = { navController.navigate(Screen.LiveTV.route) },
                onNavigateToMovies = { navController.navigate(Screen.Movies.route) },
                onNavigateToSeries = { navController.navigate(Screen.Series.route) },
                onNavigateToAccount = { navController.navigate(Screen.Account.route) },
                onNavigateToSettings = { navController.navigate(Screen.Settings.route) },
                onReloadPortal = { viewModel.loadActivePlaylist() },
                onToggleMode = {
                    appModePreferences.toggleMode()
                    // Recomposição automática via MutableState
                    appMode.value = appModePreferences.getAppMode()
                }
            )
        } else {
            // Modo TV (padrão)
            HomeScreenTV(
                onNavigateToLiveTV = { navController.navigate(Screen.LiveTV.route) },
                onNavigateToMovies = { navController.navigate(Screen.Movies.route) },
                onNavigateToSeries = { navController.navigate(Screen.Series.route) },
                onNavigateToAccount = { navController.navigate(Screen.Account.route) },
                onNavigateToUserManagement = { navController.navigate(Screen.UserManagement.route) },
                onNavigateToPlaylistInfo = { navController.navigate(Screen.PlaylistInfo.route) },
                onNavigateToSettings = { navController.navigate(Screen.Settings.route) },
                onNavigateToRadio = { navController.navigate(Screen.Radio.route) },
                onNavigateToMusic = { navController.navigate(Screen.Music.route) },
                onRefresh = { viewModel.loadActivePlaylist() },
                onToggleMode = {
                    appModePreferences.toggleMode()
                    // Recomposição automática via MutableState
                    appMode.value = appModePreferences.getAppMode()
                },
                viewModel = viewModel
            )
        }
    }
}

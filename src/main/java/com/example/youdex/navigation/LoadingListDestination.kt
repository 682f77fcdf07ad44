package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.youdex.ui.screens.LoadingListScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel

internal class LoadingListDestination(
    private val viewModel: PlaylistViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Inclusive popUpTo removes LoadingList from the back stack, so Back from Home never lands
        // on the loading screen again. Single-top: a second call, once LoadingList is gone, keeps
        // the one Home.
        val onHome = {
            navController.navigate(Screen.Home.route) {
                launchSingleTop = true
                popUpTo(Screen.LoadingList.route) {
                    inclusive = true
                }
            }
        }
        // This uses the same inclusive pop, so Mac replaces LoadingList rather than stacking on
        // it.
        val onMac = {
            navController.navigate(Screen.Mac.route) {
                popUpTo(Screen.LoadingList.route) {
                    inclusive = true
                }
            }
        }
        LoadingListScreen(
            viewModel = viewModel,
            onLoaded = onHome,
            onError = onMac
        )
    }
}

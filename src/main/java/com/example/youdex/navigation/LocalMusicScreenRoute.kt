/*
 * Composable route for the local music screen. It builds the screen's navigation callbacks from
 * the controller and passes them in. Back pops the stack. Home, movies and account each push a
 * fixed route. The equalizer callback takes a session id and pushes the route built from it.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.ui.screens.LocalMusicScreen

class LocalMusicScreenRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Each callback is remembered with navController as its key. The screen gets stable
        // lambdas, and they are rebuilt only when the controller changes.
        val onNavigateBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onNavigateToHome = remember(navController) { { navController.navigate(Screen.Home.route); Unit } }
        val onNavigateToMovies =
            remember(navController) { { navController.navigate(Screen.Movies.route); Unit } }
        val onNavigateToAccount =
            remember(navController) { { navController.navigate(Screen.Account.route); Unit } }
        // The session id goes into the route here, and EqualizerScreenRoute reads it back from its
        // arguments as "sessionId".
        val onNavigateToEqualizer =
            remember(navController) { { sessionId: Int -> navController.navigate(Screen.Equalizer.createRoute(sessionId)); Unit } }

        LocalMusicScreen(
            onNavigateBack = onNavigateBack,
            onNavigateToHome = onNavigateToHome,
            onNavigateToMovies = onNavigateToMovies,
            onNavigateToAccount = onNavigateToAccount,
            onNavigateToEqualizer = onNavigateToEqualizer
        )
    }
}

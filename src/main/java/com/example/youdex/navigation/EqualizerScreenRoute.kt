/*
 * Composable route that reads an audio session id from the back-stack entry and shows the
 * equalizer screen. The screen's back action pops this destination.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.ui.screens.EqualizerScreen

class EqualizerScreenRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle gives 0, and getInt also returns 0 for an absent key, so both
        // cases pass session 0.
        val sessionId = backStackEntry.arguments?.getInt("sessionId") ?: 0
        // The trailing Unit makes the lambda return Unit instead of popBackStack's Boolean.
        // Remembering it keeps one instance across recompositions.
        val onNavigateBack = remember(navController) { { navController.popBackStack(); Unit } }

        EqualizerScreen(
            sessionId = sessionId,
            onBack = onNavigateBack
        )
    }
}

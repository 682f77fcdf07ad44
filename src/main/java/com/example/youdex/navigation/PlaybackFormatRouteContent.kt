/*
 * Provides the playback format destination as a composable function object. It reads no route
 * arguments, and leaving the screen pops the back stack.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.ui.screens.PlaybackFormatScreen

class PlaybackFormatRouteContent(private val navController: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                    PlaybackFormatScreen(onBack = { navController.popBackStack() })
    }
}

/*
 * Provides the body of the audio visualization destination as a composable function object, which
 * the nav host calls with an animation scope and back stack entry. The screen's back action pops
 * the stack.
 */
package com.example.youdex.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.ui.screens.AudioVisualizationScreen

class AudioVisualizationRouteContent(private val navController: NavHostController, private val context: Context) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                    // Neither the scope nor the entry is read. The screen gets only the Context
                    // passed at construction.
                    AudioVisualizationScreen(onBack = { navController.popBackStack() }, context = context)
    }
}

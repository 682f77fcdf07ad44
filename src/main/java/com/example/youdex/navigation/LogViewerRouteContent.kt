/*
 * Provides the log viewer destination as a composable function object. It ignores the scope and
 * the back stack entry, and its back action pops the stack.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.ui.screens.LogViewerScreen

class LogViewerRouteContent(private val navController: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                    LogViewerScreen(onBack = { navController.popBackStack() })
    }
}

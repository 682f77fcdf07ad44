/*
 * Shows the license screen with a single back action that pops the navigation back stack. The back
 * lambda is kept in a replace group, so recomposition hands the screen the same instance until the
 * NavHostController instance changes.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.ui.screens.LicenseScreen

/** Compose "License" destination that only offers a way back. */
internal class LicenseDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedscope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        val composer = currentComposer
        val changed = 0
        sourceInformation(composer, "C1038@51493L32,1037@51453L86:NavGraph.kt#r93x53")
        if (isTraceInProgress()) {
            traceEventStart(
                -1788481924,
                changed,
                -1,
                "com.example.youdex.navigation.NavGraph.<anonymous>.<anonymous>.<anonymous> (NavGraph.kt:1037)",
            )
        }
        // The back callback is remembered and only rebuilt when the controller instance changes.
        composer.startReplaceGroup(124232477)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        val backChanged = composer.changedInstance(navController)
        var onBack = composer.rememberedValue()
        // An empty slot on first composition, or a new controller, makes a fresh lambda; otherwise
        // the stored one is reused, so the screen receives an identical callback.
        if (backChanged || onBack === Composer.Empty) {
            onBack = {
                navController.popBackStack()
                Unit
            }
            composer.updateRememberedValue(onBack)
        }
        composer.endReplaceGroup()
        // The cast holds because this group's slot is only ever written with the zero-argument
        // back lambda.
        LicenseScreen(
            onBack = onBack as () -> Unit,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

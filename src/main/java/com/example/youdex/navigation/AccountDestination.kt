/*
 * Shows the account screen for one navigation destination. It passes the MAC address, device key
 * and playlist view model straight through, and adds a back action that pops the navigation back
 * stack. The invoke operator must run inside composition, because it reads the current composer
 * and keeps the back lambda in a replace group. Recomposition then reuses that lambda until a
 * different NavHostController is passed in.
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
import com.example.youdex.ui.screens.AccountScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel

/** Compose "Account" destination with a way back. */
internal class AccountDestination(
    private val macAddress: String,
    private val deviceKey: String,
    private val navController: NavHostController,
    private val viewModel: PlaylistViewModel,
) {
    @Composable
    operator fun invoke(
        animatedscope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        val composer = currentComposer
        val changed = 0
        sourceInformation(composer, "C1046@51726L32,1043@51606L213:NavGraph.kt#r93x53")
        // Trace events are only emitted while a system trace is recording; this start pairs with
        // the traceEventEnd after the screen call.
        if (isTraceInProgress()) {
            traceEventStart(
                -2094116453,
                changed,
                -1,
                "com.example.youdex.navigation.NavGraph.<anonymous>.<anonymous>.<anonymous> (NavGraph.kt:1043)",
            )
        }
        // The back callback is remembered and only rebuilt when the controller instance changes.
        composer.startReplaceGroup(124239933)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        val backChanged = composer.changedInstance(navController)
        var onBack = composer.rememberedValue()
        // Composer.Empty marks a slot that holds nothing yet. So the lambda is built on first
        // composition, and again only when changedInstance sees a different controller; otherwise
        // the stored instance is reused.
        if (backChanged || onBack === Composer.Empty) {
            onBack = {
                navController.popBackStack()
                Unit
            }
            composer.updateRememberedValue(onBack)
        }
        composer.endReplaceGroup()
        AccountScreen(
            macAddress = macAddress,
            deviceKey = deviceKey,
            onBack = onBack as () -> Unit,
            viewModel = viewModel,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/*
 * Shows the license-expired screen and tells it what to do once the device reports an active
 * status. That callback gets a DeviceStatusResponse. If the response carries a playlist with a
 * usable URL, the callback applies it to the view model and moves to the loading-list route.
 * Otherwise it sends the user to the MAC route. In both cases the expired screen is removed from
 * the back stack. The callback is remembered, so recomposition reuses it until the view model or
 * controller instance changes.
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
import com.example.youdex.api.DeviceStatusResponse
import com.example.youdex.ui.screens.LicenseExpiredScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel

/** Compose "LicenseExpired" destination: once the device is active, loads its playlist or falls back to the MAC screen. */
internal class LicenseExpiredDestination(
    private val macAddress: String,
    private val deviceKey: String,
    private val viewModel: PlaylistViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedscope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        val composer = currentComposer
        val changed = 0
        sourceInformation(composer, "C160@7475L605,156@7300L794:NavGraph.kt#r93x53")
        if (isTraceInProgress()) {
            traceEventStart(
                -1958525867,
                changed,
                -1,
                "com.example.youdex.navigation.NavGraph.<anonymous>.<anonymous>.<anonymous> (NavGraph.kt:156)",
            )
        }
        // The callback is remembered and only rebuilt when the view model or controller instance changes.
        composer.startReplaceGroup(122824474)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        // The non-short-circuit or runs both changedInstance calls on every composition. Each call
        // reads and updates its own slot, so skipping the second one would misalign the slots that
        // follow.
        val activeChanged = composer.changedInstance(viewModel) or composer.changedInstance(navController)
        var onDeviceActive = composer.rememberedValue()
        if (activeChanged || onDeviceActive === Composer.Empty) {
            onDeviceActive = { response: DeviceStatusResponse ->
                val playlist = response.playlist
                if (playlist != null && playlist.url.isNotBlank()) {
                    // The playlist is applied to the view model before navigation starts, so it is
                    // already set when the loading-list destination composes.
                    viewModel.applyDevicePlaylist(response)
                    navController.navigate(Screen.LoadingList.route) {
                        // inclusive = true pops LicenseExpired itself as well, so pressing back on
                        // the loading screen cannot return to the expired screen.
                        popUpTo(Screen.LicenseExpired.route) { inclusive = true }
                    }
                } else {
                    // With no usable playlist, the user goes to the MAC screen, and the same
                    // inclusive pop removes the expired screen here too.
                    navController.navigate(Screen.Mac.route) {
                        popUpTo(Screen.LicenseExpired.route) { inclusive = true }
                    }
                }
            }
            composer.updateRememberedValue(onDeviceActive)
        }
        composer.endReplaceGroup()
        LicenseExpiredScreen(
            macAddress = macAddress,
            deviceKey = deviceKey,
            viewModel = viewModel,
            onDeviceActive = onDeviceActive as (DeviceStatusResponse) -> Unit,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

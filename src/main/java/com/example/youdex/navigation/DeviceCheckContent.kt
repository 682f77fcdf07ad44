/*
 * Shows DeviceCheckScreen for a navigation destination and turns each of its three outcomes into a
 * route change. Every outcome pops DeviceCheck off the back stack first, so the check screen is
 * gone once a result is reached.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.ui.screens.DeviceCheckScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel

class DeviceCheckContent(
    private val macAddress: String,
    private val deviceKey: String,
    private val viewModel: PlaylistViewModel,
    private val navController: NavHostController
) {
    /**
     * The AnimatedContentScope receiver means this can only be called inside an animated
     * destination's content block.
     */
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        DeviceCheckScreen(
            macAddress = macAddress,
            deviceKey = deviceKey,
            viewModel = viewModel,
            onLicenseExpired = {
                navController.navigate(Screen.LicenseExpired.route) {
                    // inclusive = true removes DeviceCheck itself, so pressing Back from here does
                    // not rerun the device check.
                    popUpTo(Screen.DeviceCheck.route) { inclusive = true }
                }
            },
            onHasPlaylist = {
                navController.navigate(Screen.LoadingList.route) {
                    popUpTo(Screen.DeviceCheck.route) { inclusive = true }
                }
            },
            onNoPlaylist = {
                navController.navigate(Screen.Mac.route) {
                    popUpTo(Screen.DeviceCheck.route) { inclusive = true }
                }
            }
        )
    }
}

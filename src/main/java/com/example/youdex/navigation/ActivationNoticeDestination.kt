/*
 * Builds the activation notice route's content. If the preference says the notice should not be
 * shown, an effect sends the user to Home. Otherwise the notice is shown, and continuing marks it
 * seen before navigating.
 */
package com.example.youdex.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.data.repository.ActivationNoticePreferences
import com.example.youdex.ui.screens.ActivationNoticeScreen

/**
 * Returns the destination's content lambda; the preference check runs each time that content
 * composes.
 */
internal fun activationNoticeDestination(
    activationNoticePreferences: ActivationNoticePreferences,
    navController: NavHostController,
    macAddress: String,
    deviceKey: String
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    if (!activationNoticePreferences.shouldShow()) {
        // Notice already seen: go straight to Home
        LaunchedEffect(Unit, navigateHomeBlock(navController))
    } else {
        ActivationNoticeScreen(
            macAddress = macAddress,
            deviceKey = deviceKey,
            siteUrl = "https://vendor-site.example",
            onContinue = {
                activationNoticePreferences.setSeen()
                navController.navigate(Screen.Home.route) {
                    // Removing the notice route here means Back from Home cannot return to it.
                    popUpTo(Screen.ActivationNotice.route) { inclusive = true }
                }
            }
        )
    }
}

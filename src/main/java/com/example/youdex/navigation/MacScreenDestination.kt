package com.example.youdex.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.ui.screens.MacScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the MAC screen route's content. Continuing launches LoadDevicePlaylistAction in the
 * caller's scope, so that coroutine is not cancelled when this composable leaves composition.
 */
internal fun macScreenDestination(
    macAddress: String,
    deviceKey: String,
    scope: CoroutineScope,
    viewModel: PlaylistViewModel,
    navController: NavHostController,
    context: Context
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    MacScreen(
        macAddress = macAddress,
        deviceKey = deviceKey,
        onContinue = {
            scope.launch(
                block = LoadDevicePlaylistAction(
                    viewModel = viewModel,
                    navController = navController,
                    context = context
                )
            )
        }
    )
}

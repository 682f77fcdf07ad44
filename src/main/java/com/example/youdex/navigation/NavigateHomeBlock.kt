/*
 * Builds a coroutine block that opens Home and removes the activation notice route from the back
 * stack.
 */
package com.example.youdex.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal fun navigateHomeBlock(
    navController: NavHostController
): suspend CoroutineScope.() -> Unit = {
    navController.navigate(Screen.Home.route) {
        popUpTo(Screen.ActivationNotice.route) { inclusive = true }
    }
}

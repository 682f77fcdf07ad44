/*
 * Drives the licence-expired screen against a stub device server. It sets the backend URL and an
 * ANDROID_ID, builds a real PlaylistViewModel and renders the screen with the given mac and key.
 * It then presses the re-check button and waits for the still-expired message. Finally it checks
 * that the activation callback never ran and that the button is still offered.
 */
package com.example.youdex.ui.screens

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import com.example.youdex.waitUntil
import com.example.youdex.util.AppConfig
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DeviceServer

@RunWith(RobolectricTestRunner::class)
class LicenseExpiredScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = DeviceServer().start()

    @After fun stop() = server.stop()

    @Test fun checkingAgainstARefusingServerStaysAndShowsMacAndKey() {
        // Set before PlaylistViewModel is built, so any backend request the screen's re-check
        // makes goes to the stub.
        AppConfig.BACKEND_BASE_URL = server.baseUrl
        val app = ApplicationProvider.getApplicationContext<Application>()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6")
        val vm = PlaylistViewModel(app)
        // Flipped only by the screen's trailing lambda; staying false shows the refused check did
        // not move on.
        var active = false
        compose.setContent { LicenseExpiredScreen("AA:BB:CC:DD:EE:FF", "654321", vm) { active = true } }
        compose.onNodeWithText("AA:BB:CC:DD:EE:FF").assertExists()
        compose.onNodeWithText("654321").assertExists()
        compose.onNodeWithText("Verificar novamente").performClick()
        // The click's result arrives asynchronously, so the message is polled for rather than
        // asserted right after the click.
        waitUntil { compose.onAllNodesWithText("A licença continua expirada.").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(active)
        compose.onNodeWithText("Verificar novamente").assertExists()
    }
}

/*
 * Compose tests for the device gate and the MAC and activation screens. `check` points the backend
 * at a given URL and composes `DeviceCheckScreen` with three recording callbacks. It waits for the
 * first outcome and returns the list, so each test names the path it expects. A stub server
 * answers in one case, and a closed port and a blank MAC give the other two. The last test steps
 * through both info screens with shared state.
 */
package com.example.youdex.ui.screens

import android.app.Application
import android.provider.Settings
import android.content.ClipboardManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import com.example.youdex.util.AppConfig
import com.example.youdex.util.DeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.DeviceServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class DeviceScreensTest {
    @get:Rule val compose = createComposeRule()
    /**
     * The id is set during this initializer, which runs before `mac` and `key` below are computed
     * from `DeviceInfo`.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
        .also { Settings.Secure.putString(it.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4086") }
    private val mac = DeviceInfo.getMacAddress(app)
    private val key = DeviceInfo.getDeviceKey(app)
    private val calls = mutableListOf<String>()

    private fun check(backend: String, macAddress: String = mac): List<String> {
        AppConfig.BACKEND_BASE_URL = backend
        val vm = PlaylistViewModel(app)
        compose.setContent {
            DeviceCheckScreen(macAddress, key, vm, { calls += "expired" }, { calls += "playlist" }, { calls += "none" })
        }
        // Polls up to 10 s until any of the three outcomes has been recorded.
        compose.waitUntil(10_000) { calls.isNotEmpty() }
        return calls
    }

    private fun <T> withDeviceServer(block: (String) -> T): T {
        val server = DeviceServer().start()
        // The server is stopped in `finally`, even if the check throws or times out.
        try { return block(server.baseUrl) } finally { server.stop() }
    }

    /**
     * The stub licence server refuses this device, so the check ends in expired.
     */
    @Test fun refusingLicenceServerLeadsToLicenceExpired() =
        assertEquals(listOf("expired"), withDeviceServer { check(it) })

    /**
     * Port 0 yields a free port, which is closed again at once. Nothing listens there, so the
     * check cannot connect and lands on no playlist.
     */
    @Test fun noServerLeadsToNoPlaylist() =
        assertEquals(listOf("none"), check("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"))

    /**
     * With a MAC of a single space, the result is no playlist even though a working server is up.
     */
    @Test fun blankMacSkipsTheCheck() =
        assertEquals(listOf("none"), withDeviceServer { check(it, macAddress = " ") })

    @Test fun macAndActivationScreensShowTheDeviceAndContinue() {
        var step by mutableStateOf(0)
        compose.setContent {
            if (step == 0) MacScreen(mac, key) { step = 1 }
            else ActivationNoticeScreen(mac, key, "https://portal.example", onContinue = { step = 2 })
        }
        // Both screens get the same checks. Continue on the MAC screen sets step 1, and on the
        // activation screen step 2.
        for (screen in 1..2) {
            compose.onNodeWithText(mac).assertExists()
            compose.onNodeWithText(key).assertExists()
            // Index 1 is the second "copiar" button. The clipboard assertion shows that it copies
            // the key.
            compose.onAllNodesWithText("copiar")[1].performClick()
            assertEquals(key, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
            compose.onNodeWithText("Continuar").performClick()
            compose.waitForIdle()
            assertEquals(screen, step)
        }
    }
}

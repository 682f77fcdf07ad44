/*
 * Robolectric Compose tests for the account area. The account test starts a stub device backend
 * and a stub Xtream panel, and points `AppConfig` at the backend. It then drives a real
 * `PlaylistViewModel` until the active list's client info arrives, and only then renders the
 * screen. The user-management test checks each tap against what a fresh `PlaylistRepository` reads
 * back, so the saved state is checked as well as the UI. The log test creates `MainActivity` first
 * and then checks that a line logged afterwards reaches the viewer.
 */
package com.example.youdex.ui.screens

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.MainActivity
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.repository.PlaylistRepository
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import com.example.youdex.util.AppConfig
import com.example.youdex.util.DeviceInfo
import com.example.youdex.util.FileLogger
import com.example.youdex.util.LogHelper
import com.example.youdex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.DeviceServer
import stubs.XtreamPanelServer

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun accountShowsDeviceLicenceAndTheActiveListsAccount() {
        val device = DeviceServer().start()
        val panel = XtreamPanelServer(username = "user", password = "pass").start()
        try {
            // The secure id is fixed before any view model is built, so every read of the device
            // identity in this test sees the same value.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6")
            // `BACKEND_BASE_URL` is a shared mutable setting, so it must point at the stub before
            // `PlaylistViewModel` is constructed.
            AppConfig.BACKEND_BASE_URL = device.baseUrl
            val vm = PlaylistViewModel(app)
            vm.loadActivePlaylist()
            // With nothing saved yet, this first load ends in an error message. Waiting for it
            // means that load has finished before `setActivePlaylist` runs, so the two cannot
            // interleave.
            waitUntil { vm.errorMessage.value != null }
            vm.setActivePlaylist(Playlist(name = "Minha lista", url = panel.baseUrl, username = "user", password = "pass", type = PlaylistType.XTREAM))
            // Client info comes from the panel stub asynchronously. The screen is composed only
            // after it is filled, so the assertions below do not race the fetch.
            waitUntil { vm.activePlaylist.value?.clientInfo != null }
            compose.setContent { AccountScreen("AA:BB:CC:DD:EE:FF", "654321", {}, vm) }
            // These texts cover the MAC and key passed in, the status "expired", and the active
            // list's name and username.
            listOf("AA:BB:CC:DD:EE:FF", "654321", "expired", "Minha lista", "user").forEach {
                compose.onNodeWithText(it).assertExists()
            }
        } finally {
            // Both servers are stopped in `finally`, so a failed assertion does not leave their
            // ports bound.
            device.stop()
            panel.stop()
        }
    }

    @Test fun licenceShowsThisDevicesLocalLicence() {
        compose.setContent { LicenseScreen {} }
        // The screen reads the MAC through `DeviceInfo` itself. With no licence stored, it shows
        // the unlicensed text.
        compose.onNodeWithText(DeviceInfo.getMacAddress(app)).assertExists()
        compose.onNodeWithText("Não licenciado").assertExists()
    }

    @Test fun userManagementListsActivatesEditsAndDeletesPlaylists() {
        val vm = PlaylistViewModel(app)
        vm.savePlaylist(Playlist(id = "a", name = "Lista A", url = "http://a.example/lista.m3u", type = PlaylistType.M3U))
        vm.savePlaylist(Playlist(id = "b", name = "Lista B", url = "http://b.example/lista.m3u", type = PlaylistType.M3U))
        compose.setContent { UserManagementScreen({}, {}, vm) }
        compose.onNodeWithText("Lista B").assertExists()
        // Index 1 is the second row's button, "Lista B". Once that list is active its row shows
        // the "(ativa)" suffix instead, leaving exactly one "Ativar".
        compose.onAllNodesWithText("Ativar")[1].performClick()
        compose.onNodeWithText("Lista B (ativa)").assertExists()
        compose.onAllNodesWithText("Ativar").assertCountEquals(1)
        // A new repository instance is used, so this proves the activation was persisted and not
        // just held in memory.
        assertEquals("b", PlaylistRepository(app).getActivePlaylist()?.id)
        compose.onAllNodesWithText("Editar")[0].performClick()
        // Matching on both an editable node and its current text picks the input field rather than
        // the row label that shows the same name.
        compose.onNode(hasSetTextAction() and hasText("Lista A")).performTextReplacement("Lista Z")
        compose.onNodeWithText("Salvar").performClick()
        compose.onNodeWithText("Lista Z").assertExists()
        compose.onAllNodesWithText("Excluir")[1].performClick()
        // `substring = true` also matches "Lista B (ativa)", so both forms of the deleted row must
        // be gone.
        compose.onNodeWithText("Lista B", substring = true).assertDoesNotExist()
        assertEquals(listOf("Lista Z"), PlaylistRepository(app).getPlaylists().map { it.name })
    }

    @Test fun logViewerShowsALineLoggedAfterTheStart() {
        // The logger is shut down before `MainActivity` is created, so the line below is written
        // after that start.
        FileLogger.shutdown()
        Robolectric.buildActivity(MainActivity::class.java).create()
        LogHelper.i("Teste", "linha escrita pelo teste")
        compose.setContent { LogViewerScreen {} }
        // The line reaches the viewer asynchronously, so the test polls for up to 5 s instead of
        // asserting once.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("linha escrita pelo teste", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}

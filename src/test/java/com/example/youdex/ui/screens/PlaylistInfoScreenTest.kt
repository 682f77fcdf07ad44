/*
 * Checks the playlist-info screen with a stub Xtream panel and a stub device server on a tall
 * window. One test loads an Xtream list until its client info arrives and expects user, server and
 * expiry, with the password masked. The other stores an active list and points the backend at the
 * device server, then expects no active playlist. After an M3U is set, it expects the expired
 * licence details and the M3U no-expiry note. shows() asserts each text occurs at least once as a
 * substring.
 */
package com.example.youdex.ui.screens

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.repository.PlaylistRepository
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import com.example.youdex.util.AppConfig
import com.example.youdex.waitUntil
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.DeviceServer
import stubs.XtreamPanelServer
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class PlaylistInfoScreenTest {
    @get:Rule val compose = createComposeRule()
    private val panel = XtreamPanelServer().start()
    private val device = DeviceServer().start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
        .also { Settings.Secure.putString(it.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4086") }
    private val xtream = Playlist(name = "Casa", url = panel.baseUrl, username = "user", password = "pass", type = PlaylistType.XTREAM)

    @After fun stop() { panel.stop(); device.stop() }

    /**
     * onFirst tolerates the text appearing several times, and substring lets a fragment match a
     * longer label.
     */
    private fun shows(vararg texts: String) = texts.forEach { compose.onAllNodesWithText(it, substring = true).onFirst().assertExists() }

    @Test fun showsTheActivePlaylistsUserServerAndExpiryWithThePasswordMasked() {
        val vm = PlaylistViewModel(app)
        vm.setActivePlaylist(xtream)
        // clientInfo arrives from the panel after the list is made active, so the screen is
        // composed only once it is there.
        waitUntil(30_000) { vm.activePlaylist.value?.clientInfo != null }
        compose.setContent { PlaylistInfoScreen(onBack = {}, playlistViewModel = vm) }
        // The panel's account expires 365 days after it started.
        shows(panel.baseUrl, "user", "••••", "364 dias e 23 horas - ")
        // The plain password must not appear anywhere as an exact text node.
        compose.onNodeWithText("pass").assertDoesNotExist()
    }

    @Test fun refusedLicenceHidesTheLocalPlaylistAndIsShownExpired() {
        // Stored directly through the repository, so the view model finds an active list in
        // storage when it starts.
        PlaylistRepository(app).run { savePlaylist(xtream); setActivePlaylist(xtream.id) }
        AppConfig.BACKEND_BASE_URL = device.baseUrl
        val vm = PlaylistViewModel(app)
        compose.setContent { PlaylistInfoScreen(onBack = {}, playlistViewModel = vm) }
        // Both the licence answer and the end of loading are awaited before the empty state is
        // checked.
        waitUntil { vm.licenseInfo.value != null && !vm.isLoading.value }
        shows("Nenhuma playlist ativa")
        // Set after the licence was refused; the screen then shows this list alongside the expired
        // licence.
        vm.setActivePlaylist(Playlist(name = "M3U", url = "${panel.baseUrl}/playlist/user/pass.m3u", type = PlaylistType.M3U))
        // Now minus 86 400 000 ms, one day, formatted day/month/year; the screen is expected to
        // show the licence expiry as that date.
        val yesterday = SimpleDateFormat("dd/MM/yyyy").format(Date(System.currentTimeMillis() - 86_400_000))
        shows("expired", "Expirada", yesterday, "Playlist M3U não possui data de expiração")
    }
}

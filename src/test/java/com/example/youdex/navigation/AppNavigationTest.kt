/*
 * Runs the app's Compose UI under Robolectric at 960×540 landscape to test the start-up device
 * check and the navigation graph end to end. StartTest launches MainActivity against a refusing
 * device server or an unreachable address, then reads what the screens show. NavGraphTest sets
 * NavGraph in a plain ComponentActivity after saving a panel playlist as active. It reaches Home,
 * walks screens, opens the player and follows how playlists from the device check or typed in by
 * hand load. Every wait goes through await, which pumps Robolectric's main looper as well as
 * Compose's clock.
 */
package com.example.youdex.navigation

import android.app.Application
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.MainActivity
import com.example.youdex.api.DeviceInfoResponse
import com.example.youdex.api.DeviceStatusResponse
import com.example.youdex.api.LicenseInfoResponse
import com.example.youdex.api.PlaylistInfoResponse
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.repository.PlaylistRepository
import com.example.youdex.ui.theme.YouDexTheme
import com.example.youdex.ui.viewmodel.PlayerViewModel
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import com.example.youdex.util.AppConfig
import com.example.youdex.util.DeviceInfo
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import stubs.DeviceServer
import stubs.XtreamPanelServer

/**
 * A getter, not a stored value, so each use fetches the application of the test now running.
 */
private val app get() = ApplicationProvider.getApplicationContext<Application>()

/** Waits on Compose's clock and on Robolectric's, which the network and the player's threads post to. */
private fun ComposeTestRule.await(condition: () -> Boolean) =
    waitUntil(20_000) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); condition() }

/**
 * Robolectric's settings hold no ANDROID_ID, and the app derives the device key from it, so every
 * test sets one before the UI starts.
 */
private fun giveDeviceAnId() =
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4068")

/** The start: MainActivity through the device check. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class StartTest {
    // The empty rule does not launch anything; ActivityScenario starts MainActivity, and the rule
    // only finds its Compose content.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Before fun device() { giveDeviceAnId() }

    @Test
    fun refusingLicenceServerEndsOnLicenceExpiredWithMacAndKey() {
        // DeviceServer refuses the licence, so the flow ends on the expired screen.
        val device = DeviceServer().start()
        AppConfig.BACKEND_BASE_URL = device.baseUrl
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.await { shows("Licença expirada") }
                // The screen must show the same MAC and key that DeviceInfo computes for this
                // device.
                assertTrue(shows(DeviceInfo.getMacAddress(app)))
                assertTrue(shows(DeviceInfo.getDeviceKey(app)))
            }
        } finally {
            device.stop()
        }
    }

    @Test
    fun unreachableServerEndsOnMacScreenWithNoListYet() {
        // Nothing listens on port 1 of loopback, so the device check cannot connect.
        AppConfig.BACKEND_BASE_URL = "http://127.0.0.1:1/"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await { shows("Continuar") }
            compose.onAllNodesWithText("Continuar").onFirst().performClick()
            // With no saved playlist, Continuar answers with this toast instead of navigating.
            compose.await { ShadowToast.getTextOfLatestToast() == "Ainda não há lista no site." }
        }
    }
}

/**
 * Behind the check: the graph at Home with a playlist from the stub panel saved as active (the
 * device server is unreachable, so the app falls back to it).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class NavGraphTest {
    /**
     * ComponentActivity lets the test set NavGraph itself, so MainActivity's own start is left
     * out.
     */
    @get:Rule val compose = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())
    private val panel = XtreamPanelServer()
    private lateinit var nav: NavHostController

    /**
     * Substring matching here, unlike StartTest's exact shows.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) {
        // Rows below the fold get their click action; cards that read the pointer themselves get a tap.
        compose.await { shows(text) }
        val button = compose.onAllNodes(hasText(text, substring = true) and hasClickAction())
        if (button.fetchSemanticsNodes().isNotEmpty()) button.onFirst().performSemanticsAction(SemanticsActions.OnClick)
        else compose.onAllNodesWithText(text, substring = true).onFirst().performClick()
    }
    /**
     * Null until the graph has a destination.
     */
    private fun route() = nav.currentDestination?.route
    /**
     * Back goes through the dispatcher on the UI thread, as a Back key press does.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Before
    fun atHome() {
        giveDeviceAnId()
        panel.start()
        // The device server is unreachable, and the playlist is saved and made active before
        // setContent, so the graph falls back to it.
        AppConfig.BACKEND_BASE_URL = "http://127.0.0.1:1/"
        PlaylistRepository(app).run {
            savePlaylist(Playlist(id = "stub", name = "Stub", url = panel.baseUrl, username = "user", password = "pass", type = PlaylistType.XTREAM))
            setActivePlaylist("stub")
        }
        compose.setContent {
            nav = rememberNavController()
            YouDexTheme { NavGraph(nav, LocalContext.current) }
        }
        compose.await { shows("Continuar") }
        // Home is reached by navigating directly once the first screen has settled; Canais showing
        // means Home is up.
        compose.runOnUiThread { nav.navigate(Screen.Home.route) }
        compose.await { shows("Canais") }
    }

    @After fun stop() = panel.stop()

    /** Opens the player from [text] and checks it plays [url] titled [title]; Back returns to [fromRoute]. */
    private fun playsFrom(text: String, url: String, title: String, fromRoute: String) {
        click(text)
        compose.await { route() == Screen.Player.route && shows(title) }
        // PlayerViewModel is scoped to the player's back-stack entry, so this is the instance
        // playing now.
        val player = ViewModelProvider(nav.currentBackStackEntry!!)[PlayerViewModel::class.java]
        compose.await { player.isPlaying.value }
        // Compares the URI of the media item the player actually holds.
        assertEquals(url, player.getPlayer()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        back()
        compose.await { route() == fromRoute }
    }

    @Test
    fun liveChannelMovieEpisodeAndRadioEachOpenThePlayer() {
        // Movie URLs carry the MAC with colons; live and episode URLs carry it with the colons
        // removed.
        val mac = DeviceInfo.getMacAddress(app)
        click("Canais")
        playsFrom("News 24", "${panel.baseUrl}/live/user/pass/101.ts?mac=${mac.replace(":", "")}", "News 24", Screen.LiveTV.route)
        // The player returned to LiveTV, so one more Back is needed to reach Home.
        back(); compose.await { route() == Screen.Home.route }

        click("Filmes")
        click("Iron Harbor")
        compose.await { route() == Screen.MovieDetail.route }
        playsFrom("Reproduzir", "${panel.baseUrl}/movie/user/pass/201.mp4?mac=$mac", "Iron Harbor", Screen.MovieDetail.route)
        back(); compose.await { route() == Screen.Movies.route }
        back(); compose.await { route() == Screen.Home.route }

        click("Séries")
        click("Lighthouse Keepers")
        compose.await { route() == Screen.SeriesDetail.route }
        // The player's title joins series and episode names with " - ".
        playsFrom("Episódio 1", "${panel.baseUrl}/series/user/pass/3011.mp4?mac=${mac.replace(":", "")}", "Lighthouse Keepers - Arrival", Screen.SeriesDetail.route)
        back(); compose.await { route() == Screen.Series.route }
        back(); compose.await { route() == Screen.Home.route }

        click("Rádio")
        playsFrom("Radio Jazz FM", "${panel.baseUrl}/live/user/pass/105.ts?mac=${mac.replace(":", "")}", "Radio Jazz FM", Screen.Radio.route)
    }

    @Test
    fun aListHandedOverByTheDeviceCheckLoadsToOneHomeAndShowsInUsuarios() {
        // What LoadDevicePlaylistAction does with the answer of a device check that accepts the device.
        val vm = ViewModelProvider(compose.activity)[PlaylistViewModel::class.java]
        compose.runOnUiThread {
            vm.applyDevicePlaylist(DeviceStatusResponse(DeviceInfoResponse("active"), LicenseInfoResponse("active", null, null),
                PlaylistInfoResponse("xtream", panel.baseUrl, "user", "pass")))
            // popUpTo Mac, inclusive, removes the Mac screen so Back from Home cannot return to
            // it.
            nav.navigate(Screen.LoadingList.route) { popUpTo(Screen.Mac.route) { inclusive = true } }
        }
        compose.await { route() == Screen.Home.route && !vm.isLoading.value && vm.channels.value.isNotEmpty() }
        compose.waitForIdle()
        // Loading must leave exactly one Home entry on the back stack, not one per load.
        assertEquals(1, nav.currentBackStack.value.count { it.destination.route == Screen.Home.route })
        click("Usuários")
        compose.await { shows("Playlist Remota") }
    }

    @Test
    fun aListAddedFromAnotherServerClearsTheActiveListsContentBeforeItLoads() {
        val vm = ViewModelProvider(compose.activity)[PlaylistViewModel::class.java]
        // Fills channels from the active panel list first, so there is old content to clear.
        compose.runOnUiThread { vm.loadActivePlaylist() } // as the loading screen does
        compose.await { vm.channels.value.isNotEmpty() }
        var channelsBackHome: Int? = null
        compose.runOnUiThread {
            nav.navigate(Screen.AddPlaylist.route)
            // The Elvis operator keeps only the count seen on the first arrival at Home.
            nav.addOnDestinationChangedListener { _, d, _ -> if (d.route == Screen.Home.route) channelsBackHome = channelsBackHome ?: vm.channels.value.size }
        }
        click("M3U")
        compose.onNodeWithText("Nome da Lista").performTextInput("Lista")
        compose.onNodeWithText("URL M3U").performTextInput("${panel.baseUrl}/playlist/user/pass.m3u")
        click("Adicionar Lista")
        compose.await { channelsBackHome != null }
        // Zero channels at that first arrival means the old list's content was cleared before the
        // new one loaded.
        assertEquals(0, channelsBackHome)
    }

    @Test
    fun homeAndSettingsReachEachScreenAndBackReturns() {
        for ((text, target) in listOf(
            "Playlist" to Screen.PlaylistInfo.route, "Usuários" to Screen.UserManagement.route,
            "Música" to Screen.Music.route
        )) {
            click(text)
            compose.await { route() == target }
            back()
            compose.await { route() == Screen.Home.route }
        }
        // Settings is opened by navigating directly, then each entry must lead to its screen and
        // Back must return to Settings.
        compose.runOnUiThread { nav.navigate(Screen.Settings.route) }
        for ((text, target) in listOf(
            "Trocar lista" to Screen.AddPlaylist.route, "Formato de reprodução" to Screen.PlaybackFormat.route,
            "Visualização de áudio" to Screen.AudioVisualization.route, "Dados de acesso" to Screen.PlaylistInfo.route
        )) {
            click(text)
            compose.await { route() == target }
            back()
            compose.await { route() == Screen.Settings.route }
        }
    }
}

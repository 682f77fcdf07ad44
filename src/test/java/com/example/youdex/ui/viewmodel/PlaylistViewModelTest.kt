package com.example.youdex.ui.viewmodel

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.repository.ContentCacheRepository
import com.example.youdex.data.repository.PlaylistRepository
import com.example.youdex.util.AppConfig
import com.example.youdex.waitUntil
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.DeviceServer
import stubs.XtreamPanelServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PlaylistViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val panel = XtreamPanelServer().start()
    private val device = DeviceServer().start()
    private val xtream = Playlist(id = "x", name = "X", url = panel.baseUrl, username = "user", password = "pass", type = PlaylistType.XTREAM)

    // A device has an ANDROID_ID (the device key comes from it); Robolectric's is unset.
    @Before fun androidId() { Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c") }
    private val defaultBackend = AppConfig.BACKEND_BASE_URL
    @After fun stop() { panel.stop(); device.stop(); AppConfig.BACKEND_BASE_URL = defaultBackend }

    /** A view model built against [backend] (the device server by default). */
    private fun viewModel(backend: String = device.baseUrl): PlaylistViewModel {
        AppConfig.BACKEND_BASE_URL = backend
        return PlaylistViewModel(app)
    }

    private fun awaitLoaded(vm: PlaylistViewModel) = waitUntil { !vm.isLoading.value && vm.channels.value.isNotEmpty() }

    /** Made active and loaded from the panel (which fills the cache). */
    private fun loadedXtream(backend: String = device.baseUrl): PlaylistViewModel = viewModel(backend).apply {
        savePlaylist(xtream)
        setActivePlaylist(xtream)
        awaitLoaded(this)
    }

    @Test fun xtreamPlaylistLoadsFromPanelThenFromCacheWithEpg() {
        val vm = loadedXtream()
        assertEquals(listOf("101", "102", "103", "104", "105", "106"), vm.channels.value.map { it.id })
        assertEquals(4, vm.movies.value.size)
        assertEquals(listOf("Lighthouse Keepers", "Office Hours"), vm.series.value.map { it.title })
        assertEquals(listOf("all" to 6, "1" to 2, "2" to 2, "3" to 2), vm.buildChannelCategoriesWithIcons().map { it.id to it.count })
        assertEquals(listOf(Triple("10", 2, 0), Triple("11", 2, 0)), vm.buildMovieCategories().map { Triple(it.id, it.count, it.level) })
        assertEquals(listOf(Triple("20", 1, 0), Triple("21", 1, 0)), vm.buildSeriesCategories().map { Triple(it.id, it.count, it.level) })
        assertEquals(listOf("Radio Jazz FM", "Radio Rock FM"), vm.radioChannels.map { it.name })
        assertEquals("Morning Headlines", vm.getEpgForChannel("101", "News 24").first().title)
        assertTrue(vm.getEpgForChannel("199", "ΕΡΤ Κόσμος").isEmpty()) // a name with no Latin letters or digits
        // Without a guide of its own, a channel gets the guide of the channel named like it, never one by programme title.
        assertEquals("Morning Headlines", vm.getEpgForChannel("198", "News 24 HD").first().title)
        assertTrue(vm.getEpgForChannel("197", "Headlines").isEmpty())

        // A new view model on the same storage: the content is there after one pass of the main
        // looper, before any request could come back, and the guide follows from the panel.
        val again = viewModel()
        again.loadChannelsFromPlaylist(xtream)
        ShadowLooper.idleMainLooper()
        assertEquals(6, again.channels.value.size)
        assertEquals(2, again.buildMovieCategories().size)
        assertEquals(2, again.buildSeriesCategories().size)
        waitUntil { again.getEpgForChannel("103", "Sport Arena").isNotEmpty() }
        assertEquals("Football Live", again.getEpgForChannel("103", "Sport Arena").first().title)
    }

    @Test fun m3uPlaylistLoadsInPlaceOfAnotherListsCache() {
        val m3u = Playlist(id = "m", name = "M", url = "${panel.baseUrl}/playlist/user/pass.m3u", type = PlaylistType.M3U)
        val closedPort = ServerSocket(0).use { it.localPort }
        val previous = loadedXtream("http://127.0.0.1:$closedPort/") // backend unreachable
        val vm = viewModel()
        vm.setActivePlaylist(m3u)
        awaitLoaded(vm)
        assertEquals(PlaylistType.M3U, vm.activePlaylist.value?.type)
        assertEquals(6, vm.channels.value.size)
        assertEquals("${panel.baseUrl}/live/user/pass/101.ts", vm.channels.value.first().streamUrl)
        assertEquals(listOf("Movies | Action" to 2, "Movies | Drama" to 2), vm.buildMovieCategories().map { it.id to it.count })
        assertEquals(10, vm.series.value.size) // one entry per episode line
        assertEquals(listOf("Radio Jazz FM", "Radio Rock FM"), vm.radioChannels.map { it.name })

        // The add route brings the M3U to the Xtream list's view model: made active in storage and
        // loaded, with no clearCache() on the way. The Xtream guide goes with the rest.
        waitUntil { previous.epgByChannel.value.isNotEmpty() }
        PlaylistRepository(app).apply { savePlaylist(m3u); setActivePlaylist(m3u.id) }
        previous.loadActivePlaylist()
        waitUntil { !previous.isLoading.value && previous.series.value.size == 10 } // the M3U's episodes
        assertEquals("m", previous.activePlaylist.value?.id)
        assertTrue(previous.epgByChannel.value.isEmpty())
    }

    @Test fun aListMadeActiveWhileAnotherLoadsIsTheOneThatStays() {
        val m3u = Playlist(id = "m", name = "M", url = "${panel.baseUrl}/playlist/user/pass.m3u", type = PlaylistType.M3U)
        val vm = viewModel()
        vm.savePlaylist(xtream)
        vm.setActivePlaylist(xtream)
        ShadowLooper.idleMainLooper() // the panel load is under way
        vm.setActivePlaylist(m3u)
        waitUntil { !vm.isLoading.value && vm.series.value.size == 10 }
        val end = System.currentTimeMillis() + 3_000 // long enough for the panel's answer to come back
        waitUntil { System.currentTimeMillis() >= end }
        assertEquals(10, vm.series.value.size)
        assertTrue(vm.epgByChannel.value.isEmpty())
        assertTrue(ContentCacheRepository(app).isCacheValid(m3u.url, null))
    }

    @Test fun expiredLicenceLeavesNoActivePlaylistAndClearsCache() {
        loadedXtream()
        val vm = viewModel(device.baseUrl)
        vm.loadActivePlaylist()
        waitUntil { vm.errorMessage.value != null }
        assertEquals("Licença expirada", vm.errorMessage.value)
        assertEquals("expired", vm.licenseInfo.value?.status)
        assertNull(vm.activePlaylist.value)
        waitUntil { !vm.isLoading.value }
        assertTrue(vm.channels.value.isEmpty())
        assertFalse(ContentCacheRepository(app).isCacheValid())
    }

    @Test fun unreachableBackendFallsBackToSavedActivePlaylist() {
        loadedXtream()
        val closedPort = ServerSocket(0).use { it.localPort }
        val vm = viewModel("http://127.0.0.1:$closedPort/")
        vm.loadActivePlaylist()
        awaitLoaded(vm)
        assertEquals("x", vm.activePlaylist.value?.id)
        assertNull(vm.errorMessage.value)
        assertEquals(6, vm.channels.value.size)
        waitUntil { vm.activePlaylist.value?.clientInfo?.status == "Active" } // refreshClientInfo
    }

    @Test fun cacheBelongsToItsUserAndRefusedCredentialsReportAnError() {
        loadedXtream()
        val vm = viewModel()
        vm.loadChannelsFromPlaylist(xtream.copy(id = "y", username = "other"))
        waitUntil { vm.errorMessage.value != null }
        assertTrue(vm.errorMessage.value!!.startsWith("Erro ao carregar playlist: "))
        assertTrue(vm.channels.value.isEmpty())
        waitUntil { !vm.isLoading.value }
    }
}

/*
 * Covers the settings screen, its two choice screens and the cache refresh behind "Atualizar
 * categorias". The first test wires every SettingsScreen callback to a recorder and fires each
 * item with the D-pad centre key, then the back button, checking the order. Another test wires the
 * clear callback to WatchHistoryRepository. The refresh test drives
 * ContentCacheRepository.forceRefresh through no list, an M3U list, a working Xtream panel and a
 * stopped one, reading results back through a PlaylistViewModel. The last two tests pick a format
 * and a visualisation and read the choice back from the preference stores.
 */
package com.example.youdex.ui.screens

import android.app.Application
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.model.AudioVisualizationType
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.PlaybackFormat
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.repository.ContentCacheRepository
import com.example.youdex.data.repository.ContentCacheRepository.RefreshResult
import com.example.youdex.data.repository.PlayerPreferences
import com.example.youdex.data.repository.PlaylistRepository
import com.example.youdex.data.repository.VisualizationPreferences
import com.example.youdex.data.repository.WatchHistoryRepository
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import com.example.youdex.waitUntil
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamPanelServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun eachItemRunsItsCallbackFromTheDpad() {
        // Callbacks append in call order, so the final list checks both that each ran once and
        // which label maps to which callback.
        val called = mutableListOf<String>()
        compose.setContent {
            SettingsScreen(
                onBack = { called += "back" }, onLogout = { called += "logout" },
                onSyncWatchHistory = { called += "sync" }, onClearWatchHistory = { called += "clear" },
                onRefreshWatchHistory = { called += "refreshHistory" }, onManageLoginCredentials = { called += "credentials" },
                onManagePlaybackFormat = { called += "format" }, onAudioVisualization = { called += "visualization" },
                onRefreshCategories = { called += "categories" }
            )
        }
        listOf(
            "Dados de acesso", "Formato de reprodução", "Visualização de áudio", "Atualizar categorias",
            "Sincronizar histórico", "Atualizar histórico", "Limpar histórico", "Trocar lista"
        ).forEach {
            // Scrolled into view and focused first, so the key event goes to that item rather than
            // whatever holds focus.
            compose.onNodeWithText(it).performScrollTo().requestFocus().performKeyInput { pressKey(Key.DirectionCenter) }
        }
        // Back is pressed last, so "back" must end the recorded list.
        compose.onNodeWithContentDescription("Voltar").performScrollTo().performClick()
        assertEquals(
            listOf("credentials", "format", "visualization", "categories", "sync", "refreshHistory", "clear", "logout", "back"),
            called
        )
    }

    @Test fun clearingWatchHistoryEmptiesIt() {
        val history = WatchHistoryRepository(app)
        // One saved entry, so an empty history afterwards shows the clear ran.
        runBlocking { history.saveWatchPosition("201", ContentType.MOVIE, "Iron Harbor", 60_000, 600_000) }
        compose.setContent {
            val scope = rememberCoroutineScope()
            // clearHistory is a suspend call, so this callback launches it in the composition's
            // scope; all other callbacks are no-ops.
            SettingsScreen({}, {}, {}, { scope.launch { history.clearHistory() } }, {}, {}, {}, {}, {})
        }
        compose.onNodeWithText("Limpar histórico").performScrollTo().performClick()
        // The launched clear completes asynchronously, hence the wait on the history value.
        waitUntil { history.history.value.isEmpty() }
    }

    /**
     * runBlocking lets the suspend repository calls run directly in the test body.
     */
    @Test fun refreshingCategoriesNeedsAnXtreamListAndReloadsFromTheServerIntoTheCache() = runBlocking {
        val cache = ContentCacheRepository(app)
        val playlists = PlaylistRepository(app)
        // No playlist is saved yet, so there are no credentials to refresh with.
        assertEquals(RefreshResult.NoCredentials, cache.forceRefresh())
        val panel = XtreamPanelServer(username = "user", password = "pass").start()
        playlists.savePlaylist(Playlist(id = "m", name = "Lista M3U", url = "${panel.baseUrl}/playlist/user/pass.m3u", type = PlaylistType.M3U))
        playlists.setActivePlaylist("m")
        // An active M3U list also counts as no credentials: only an Xtream list can be refreshed.
        assertEquals(RefreshResult.NoCredentials, cache.forceRefresh())

        playlists.savePlaylist(Playlist(id = "x", name = "Lista", url = panel.baseUrl, username = "user", password = "pass", type = PlaylistType.XTREAM))
        playlists.setActivePlaylist("x")
        // After this refresh the loads below expect what the panel serves: 6 channels in 3 live
        // categories, 4 movies and 2 series.
        assertEquals(RefreshResult.Success, cache.forceRefresh())
        val vm = PlaylistViewModel(app)
        vm.loadItemsWithCategory()
        vm.loadLiveChannelsWithCategory()
        assertEquals(6, vm.channels.value.size)
        assertEquals(listOf("NEWS", "SPORTS", "RADIO FM"), vm.liveCategoriesApi.value.map { it.category_name })
        assertEquals(4, vm.movies.value.size)
        assertEquals(2, vm.series.value.size)

        panel.stop()
        // With the panel stopped the refresh reports ServerUnreachable, and a reload still yields
        // 6 channels, so a failed refresh leaves the cached content in place.
        assertEquals(RefreshResult.ServerUnreachable, cache.forceRefresh())
        vm.loadLiveChannelsWithCategory()
        assertEquals(6, vm.channels.value.size)
    }

    @Test fun playbackFormatChoiceIsSavedAndReadBack() {
        compose.setContent { PlaybackFormatScreen {} }
        // MPEG-TS is the selected option when nothing has been saved.
        compose.onNode(hasText("MPEG-TS (.ts)") and hasContentDescription("Selecionado")).assertExists()
        compose.onNodeWithText("HLS (.m3u8)").performClick()
        // The click writes through to storage at once, since a fresh PlayerPreferences reads it
        // back.
        assertEquals(PlaybackFormat.HLS, PlayerPreferences(app).getPlaybackFormat())
        compose.onNode(hasText("HLS (.m3u8)") and hasContentDescription("Selecionado")).assertExists()
    }

    @Test fun visualisationChoiceIsSavedAndReadBack() {
        // Saved before composing, so the screen must open with Waveform selected.
        VisualizationPreferences(app).saveVisualizationType(AudioVisualizationType.WAVEFORM)
        compose.setContent { AudioVisualizationScreen({}, app) }
        compose.onNode(hasText("Waveform") and hasContentDescription("Selecionado")).assertExists()
        // Scrolled to first, as the option may lie off screen.
        compose.onNodeWithText("Partículas").performScrollTo().performClick()
        assertEquals(AudioVisualizationType.PARTICLE, VisualizationPreferences(app).getVisualizationType())
        compose.onNode(hasText("Partículas") and hasContentDescription("Selecionado")).assertExists()
    }
}

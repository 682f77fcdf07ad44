/*
 * Runs the video player screen against a stub Xtream panel on a large landscape window. The first
 * test plays a movie URL, pauses with the centre key and seeks through the slider's SetProgress
 * action. It then removes the screen so the position is saved, and recomposes it with a fresh
 * PlayerViewModel to accept the resume offer. The second test loads an Xtream playlist into the
 * shared PlaylistViewModel until its guide arrives, opens a live channel and reaches the EPG
 * through the options menu. playing() is the common wait for steady playback.
 */
package com.example.youdex.ui.screens

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.repository.WatchHistoryRepository
import com.example.youdex.ui.viewmodel.PlayerViewModel
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import com.example.youdex.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.XtreamPanelServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PlayerScreenTest {
    @get:Rule val compose = createComposeRule()
    private val panel = XtreamPanelServer().start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shared by both tests' screens; the live-TV test loads a playlist into it before composing.
     */
    private val playlists = PlaylistViewModel(app)

    @After fun stop() = panel.stop()

    // PlayerViewModel starts playback 300 ms after each STATE_READY unless it is already playing, which
    // would undo a pause made before then; so playback counts once it has held for 400 ms of the looper's clock.
    private fun playing(player: PlayerViewModel) {
        var since = SystemClock.uptimeMillis()
        waitUntil(20_000) {
            // Any sample that is not playing restarts the window, so only 400 ms of unbroken
            // playback ends the wait.
            if (!player.isPlaying.value) since = SystemClock.uptimeMillis()
            SystemClock.uptimeMillis() - since >= 400
        }
    }

    @Test fun playsPausesSeeksAndSecondOpenOffersResume() {
        var player = PlayerViewModel(app)
        // Compose state, so flipping it removes or re-adds PlayerScreen within the same
        // composition.
        var open by mutableStateOf(true)
        compose.setContent {
            if (open) PlayerScreen(videoUrl = "${panel.baseUrl}/movie/user/pass/201.mp4", title = "Iron Harbor",
                contentId = "201", onBack = {}, playlistViewModel = playlists, viewModel = player)
        }
        playing(player)
        // The centre key on the root toggles playback; the wait below confirms it paused.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        waitUntil { !player.isPlaying.value }
        compose.onAllNodesWithContentDescription("Reproduzir")[0].assertExists()
        // Matches the one node exposing SetProgress, the seek slider, and drives it to 15 000 ms;
        // onNode fails if more than one node matches.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(15_000f) }
        // Checked straight after the action, so the seek must reach the player synchronously.
        assertEquals(15_000L, player.getPlayer()!!.currentPosition)

        // Leaving saves the position; reopening offers to continue from it (15 s in, 15 s left).
        open = false
        compose.waitForIdle()
        val history = WatchHistoryRepository(app)
        // Saving can finish after the screen leaves composition, so the repository is polled.
        waitUntil { history.getSavedPosition("201") == 15_000L }
        // A new view model, so the resume offer has to come from stored history rather than the
        // old player's state.
        player = PlayerViewModel(app)
        open = true
        compose.waitForIdle()
        waitUntil(20_000) { player.showResumeDialog.value }
        compose.onNodeWithText("Continuar assistindo?").assertExists()
        compose.onNodeWithText("Continuar").performClick()
        playing(player)
        // At least 15 000 rather than equal: the player resumed from the saved point and may
        // already have moved on.
        assertTrue(player.getPlayer()!!.currentPosition >= 15_000L)
    }

    @Test fun liveTvOpensTheEpgFromTheMoreOptionsMenu() {
        playlists.setActivePlaylist(Playlist(name = "P", url = panel.baseUrl, username = "user", password = "pass", type = PlaylistType.XTREAM))
        // The guide has to be loaded first, since the programme checked at the end comes from it.
        waitUntil(30_000) { playlists.epgByChannel.value.isNotEmpty() }
        // Channel 101 is the one whose guide starts with Morning Headlines.
        val channel = playlists.channels.value.first { it.id == "101" }
        compose.setContent {
            PlayerScreen(videoUrl = channel.streamUrl, title = channel.name, contentId = channel.id,
                contentType = ContentType.LIVE_TV, onBack = {}, playlistViewModel = playlists, viewModel = PlayerViewModel(app))
        }
        // The "..." text is the options menu holding the EPG entry.
        compose.onNodeWithText("...").performClick()
        compose.onNodeWithText("EPG").performClick()
        // Substring match, since the programme line can carry more text than the title.
        compose.onNodeWithText("Morning Headlines", substring = true).assertExists()
    }
}

/*
 * Exercises the navigation-driven PlayerScreen overload for a live Xtream channel against a stub
 * panel. show() builds a fresh PlayerViewModel and composes the screen, and press() sends keys to
 * the single focusable node. One test checks the remote's play/pause and seek keys, including that
 * arrows seek only while the controls are hidden. The other checks that the parental lock keeps
 * the player idle until the right PIN is entered. tearDown releases the player before stopping the
 * server.
 */
package com.example.youdex.ui.screens

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.media3.common.Player
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.repository.ParentalControlRepository
import com.example.youdex.ui.viewmodel.PlayerViewModel
import com.example.youdex.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamPanelServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TvPlayerScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = XtreamPanelServer(username = "user", password = "pass").start()
    /**
     * lateinit: assigned by show(), which each test calls before anything reads it.
     */
    private lateinit var vm: PlayerViewModel

    @After fun tearDown() {
        // This view model is built directly, not through a ViewModelStore, so its player is
        // released here by hand.
        vm.getPlayer()?.release()
        server.stop()
    }

    private fun show() {
        vm = PlayerViewModel(app)
        compose.setContent {
            PlayerScreen(rememberNavController(), "101", PlaylistType.XTREAM, ContentType.LIVE_TV,
                "${server.baseUrl}/live/user/pass/101.ts", vm)
        }
    }

    /**
     * isFocusable() must match exactly one node, or onNode fails.
     */
    private fun press(key: Key) = compose.onNode(isFocusable()).performKeyInput { pressKey(key) }

    @Test fun playsAndRemoteKeysPauseAndSeek() {
        show()
        waitUntil { vm.isPlaying.value }
        // Focused first, so the key events reach the player's handler.
        compose.onNode(isFocusable()).requestFocus()
        press(Key.MediaPlayPause)
        waitUntil { !vm.isPlaying.value }

        // Advancing the main clock by 3.5 s lets the controls hide, so the right arrow seeks
        // instead of moving focus.
        compose.mainClock.advanceTimeBy(3_500) // controles ocultos: as setas buscam
        press(Key.DirectionRight)
        // On this stream a right-arrow seek lands at the duration, so position and duration must
        // be equal.
        val end = vm.getPlayer()!!.duration
        assertEquals(end, vm.currentPosition.value)
        press(Key.DirectionLeft) // controles visíveis de novo: a seta só move o foco
        assertEquals(end, vm.currentPosition.value)
        // Rewind from the end goes back to 0.
        press(Key.MediaRewind)
        assertEquals(0L, vm.currentPosition.value)
    }

    @Test fun parentalLockStopsStreamUntilPinUnlocks() {
        // Enabled before composing, so the stream is blocked from the start.
        ParentalControlRepository(app).setEnabled(true)
        show()
        compose.onNodeWithText("Conteúdo Bloqueado").assertExists()
        // While locked, the player exists but stays idle.
        waitUntil { vm.getPlayer()!!.playbackState == Player.STATE_IDLE }
        assertFalse(vm.isPlaying.value)

        // The assertions below require 1234 to be rejected and 0000 accepted.
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Desbloquear").performClick()
        compose.onNodeWithText("PIN incorreto").assertExists()
        // Cleared first, since text input appends to what the field holds.
        compose.onNodeWithText("PIN").performTextClearance()
        compose.onNodeWithText("PIN").performTextInput("0000")
        compose.onNodeWithText("Desbloquear").performClick()
        waitUntil { vm.isPlaying.value }
        compose.onNodeWithText("Conteúdo Bloqueado").assertDoesNotExist()
    }
}

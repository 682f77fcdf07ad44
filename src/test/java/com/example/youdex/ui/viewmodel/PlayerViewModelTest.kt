/*
 * Tests PlayerViewModel and PreviewPlayerViewModel directly against a stub Xtream panel, with no
 * UI. viewModel() creates each one through its own ViewModelStore, so clearing the store, in
 * @After or mid-test, runs onCleared and frees the player. The tests cover saving progress and the
 * resume offer, and rewriting extensionless live URLs by the chosen format. They also cover the
 * single retry without the mac parameter that comes before a 401 error.
 */
package com.example.youdex.ui.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.PlaybackFormat
import com.example.youdex.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamPanelServer

@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val panel = XtreamPanelServer().start()
    private val stores = mutableListOf<ViewModelStore>()

    /** Clearing the store runs onCleared, which releases the player. */
    @After fun stop() { stores.forEach { it.clear() }; panel.stop() }

    private inline fun <reified T : androidx.lifecycle.ViewModel> viewModel(): T {
        val store = ViewModelStore().also { stores += it }
        // AndroidViewModelFactory supplies the Application argument; a provider returns the same
        // instance per class within a store, so a new store gives a new view model.
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[T::class.java]
    }

    /**
     * Yields the string "null" when there is no current item, since toString is called on a
     * nullable URI.
     */
    private fun PlayerViewModel.uri() = getPlayer()!!.currentMediaItem?.localConfiguration?.uri.toString()

    @Test fun playSavesProgressAndASecondPlayOffersResume() {
        val url = "${panel.baseUrl}/movie/user/pass/201.mp4"
        val vm = viewModel<PlayerViewModel>()
        vm.play(url, "Iron Harbor", "201", ContentType.MOVIE)
        vm.seekForward() // prepared, its duration not known yet
        // 10 000 after one seekForward from 0, so each step is 10 s even before the duration is
        // known.
        assertEquals(10_000L, vm.currentPosition.value)
        waitUntil { vm.isPlaying.value }
        assertTrue(vm.isPlayerInitialized.value)
        assertEquals(url, vm.uri()) // a known extension is kept whatever the format
        vm.setPlaybackSpeed(1.5f)
        assertEquals(1.5f, vm.getPlayer()!!.playbackParameters.speed)
        vm.seekTo(15_000)
        // Read right after seekTo, so the seek applies synchronously.
        assertEquals(15_000L, vm.getPlayer()!!.currentPosition)
        vm.stop() // saves the position
        // The save after stop is asynchronous, hence the poll; >= allows a position slightly past
        // 15 s.
        waitUntil { (vm.getWatchHistory()?.position ?: 0) >= 15_000L }
        val saved = vm.getWatchHistory()!!.position
        // Clears the first view model's store at once, releasing its player before the second one
        // is built.
        stores.removeAt(0).clear()

        // 15 s in and 15 s left of the 30 s clip: a second play offers to continue.
        val again = viewModel<PlayerViewModel>()
        again.play(url, "Iron Harbor", "201", ContentType.MOVIE)
        waitUntil { again.showResumeDialog.value }
        // The dialog gets the saved position and the clip's 30 000 ms duration.
        assertEquals(saved to 30_000L, again.savedPositionForDialog.value to again.savedDurationForDialog.value)
        // The offer waits for the choice: nothing plays meanwhile, and the saved position stays.
        val end = SystemClock.uptimeMillis() + 1_000
        // Waits one second of the looper's uptime clock, during which nothing may start playing.
        waitUntil { SystemClock.uptimeMillis() >= end }
        assertFalse(again.isPlaying.value)
        assertEquals(saved, again.getWatchHistory()!!.position)
    }

    @Test fun formatPreferenceRewritesUrlWithoutExtension() {
        val vm = viewModel<PlayerViewModel>()
        vm.setPlaybackFormat(PlaybackFormat.HLS)
        // This URL has no extension, so the format choice decides what is appended.
        vm.play("${panel.baseUrl}/live/user/pass/101", "News 24", "101", ContentType.LIVE_TV)
        waitUntil { vm.getPlayer()!!.currentMediaItem != null }
        assertEquals("${panel.baseUrl}/live/user/pass/101?format=m3u8", vm.uri())
        vm.setPlaybackFormat(PlaybackFormat.MPEG_TS) // reloads the item in the new format
        // The format switch reloads asynchronously, so the new URI is polled for.
        waitUntil { vm.uri().endsWith("?format=ts") }
        assertEquals("${panel.baseUrl}/live/user/pass/101?format=ts", vm.uri())
    }

    @Test fun refusedStreamIsRetriedWithoutMacOnceThenReported() {
        val vm = viewModel<PlayerViewModel>()
        // The wrong password makes the panel refuse; the one retry drops mac and keeps other query
        // parameters such as x=1.
        vm.play("${panel.baseUrl}/movie/user/wrong/201.mp4?mac=02FC00000001&x=1", "Iron Harbor", "201")
        waitUntil { vm.errorMessage.value != null }
        assertEquals("${panel.baseUrl}/movie/user/wrong/201.mp4?x=1", vm.uri())
        // startsWith, since more detail may follow the status.
        assertTrue(vm.errorMessage.value!!.startsWith("Não autorizado (401)"))
    }

    @Test fun previewPlaysAndStopsAndRetriesARefusedStreamWithoutMac() {
        val vm = viewModel<PreviewPlayerViewModel>()
        vm.playPreview("${panel.baseUrl}/live/user/pass/103.ts", "Sport Arena")
        waitUntil { vm.isPlaying.value }
        vm.stopPreview()
        assertFalse(vm.isPlaying.value)
        // Stopping removes the media items rather than only pausing.
        assertEquals(0, vm.getPlayer()!!.mediaItemCount)
        vm.playPreview("${panel.baseUrl}/live/user/wrong/103.ts?mac=02FC00000001", "Sport Arena")
        waitUntil { vm.errorMessage.value != null }
        assertEquals("Não autorizado (401)", vm.errorMessage.value) // after one retry without mac
        // The refused URI had no other query parameter, so the retried one has no query string at
        // all.
        assertEquals("${panel.baseUrl}/live/user/wrong/103.ts", vm.getPlayer()!!.currentMediaItem?.localConfiguration?.uri.toString())
    }
}

/*
 * Covers PlaylistRepository's saved-playlist bookkeeping and its Xtream credential check against
 * XtreamPanelServer. Saving an id that already exists replaces that entry in place. The active
 * choice is read back through a new instance, and deleting the active playlist leaves none active.
 */
package com.example.youdex.data.repository

import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamPanelServer

@RunWith(RobolectricTestRunner::class)
class PlaylistRepositoryTest {

    @Test
    fun playlistSavedActivatedAndDeleted() {
        val repo = PlaylistRepository(ApplicationProvider.getApplicationContext())
        val xtream = Playlist(id = "a", name = "Casa", url = "http://panel.example", username = "user", password = "pass", type = PlaylistType.XTREAM)
        val m3u = Playlist(id = "b", name = "Lista", url = "http://panel.example/playlist/user/pass.m3u", type = PlaylistType.M3U)
        repo.savePlaylist(xtream)
        repo.savePlaylist(m3u)
        // Same id "a" with a new name replaces the entry and keeps its first position in the list.
        repo.savePlaylist(xtream.copy(name = "Casa 2"))
        assertEquals(listOf("Casa 2", "Lista"), repo.getPlaylists().map { it.name })

        repo.setActivePlaylist("b")
        // A fresh instance returns a Playlist equal in every field to the one saved.
        assertEquals(m3u, PlaylistRepository(ApplicationProvider.getApplicationContext()).getActivePlaylist())
        repo.deletePlaylist("b")
        assertEquals(listOf("a"), repo.getPlaylists().map { it.id })
        // Deleting the active playlist clears the active choice as well.
        assertNull(repo.getActivePlaylist())
    }

    @Test
    fun xtreamCheckReturnsLiveCategoriesOnlyForRightPassword() = runBlocking<Unit> {
        val server = XtreamPanelServer().start()
        try {
            val repo = PlaylistRepository(ApplicationProvider.getApplicationContext())
            // getCategories returns a Result. It holds the live categories in panel order for good
            // credentials, and a failure for a wrong password.
            val categories = repo.getCategories(server.baseUrl, "user", "pass").getOrThrow()
            assertEquals(listOf("NEWS", "SPORTS", "RADIO FM"), categories.map { it.category_name })
            assertTrue(repo.getCategories(server.baseUrl, "user", "wrong").isFailure)
        } finally {
            server.stop()
        }
    }
}

/*
 * Checks the stores that keep state on the device between runs. These are the content cache, tied
 * to one panel URL and user with a 30-day lifetime, watch history with its resume and completion
 * rules, and favourites, playback-format and parental preferences. Many assertions build a fresh
 * repository over the same Context to read a value back, which shows it reached storage and was
 * not only held by one instance. Only the cache test touches the network, and it stops the panel
 * before any store is used.
 */
package com.example.youdex.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.PlaybackFormat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamPanelServer

@RunWith(RobolectricTestRunner::class)
class LocalStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun loadedContentIsCachedForItsAccountFor30Days() = runBlocking<Unit> {
        val server = XtreamPanelServer().start()
        val base = server.baseUrl
        // Content is loaded from the panel once, and the server is stopped at once; everything
        // after works on stored data only.
        val content = try { XtreamRepository(context).loadAllContent(base, "user", "pass") } finally { server.stop() }
        val cache = ContentCacheRepository(context)
        with(content) { cache.saveAll(liveChannels, movies, series, liveCategories, vodCategories, seriesCategories, base, "user") }

        assertTrue(cache.isCacheValid(base, "user"))
        assertEquals(content.liveChannels, cache.loadChannels())
        assertEquals(content.movies, cache.loadMovies())
        assertEquals(content.series, cache.loadSeries())
        assertEquals(content.vodCategories, cache.loadVodCategories())
        // Validity needs both the base URL and the username given to saveAll; another host or
        // another user reads as invalid.
        assertFalse(cache.isCacheValid("http://127.0.0.2:1", "user"))
        assertFalse(cache.isCacheValid(base, "other"))

        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24L * 60 * 60 * 1000
        val stored = context.getSharedPreferences("YouDexContentCache", Context.MODE_PRIVATE)
        // Writing cache_timestamp straight into the preferences ages the cache. At 29 days it is
        // still valid and at 31 days it is not, so the 30-day limit lies between them. commit()
        // writes synchronously before the check.
        stored.edit().putLong("cache_timestamp", System.currentTimeMillis() - 29 * day).commit()
        assertTrue(cache.isCacheValid(base, "user"))
        stored.edit().putLong("cache_timestamp", System.currentTimeMillis() - 31 * day).commit()
        assertFalse(cache.isCacheValid(base, "user"))
        // updateTimestamp resets the age to now, which revives the expired cache.
        cache.updateTimestamp()
        assertTrue(cache.isCacheValid(base, "user"))
        cache.clearCache()
        assertFalse(cache.isCacheValid())
    }

    @Test
    fun watchProgressIsKeptAndResumeRulesHold() = runBlocking<Unit> {
        val history = WatchHistoryRepository(context)
        // Positions are milliseconds against a 100,000 ms duration, so 95,000 is 95 % and 94,000
        // is 94 %.
        history.saveWatchPosition("201", ContentType.MOVIE, "Iron Harbor", 60_000, 100_000)
        history.saveWatchPosition("301", ContentType.EPISODE, "Arrival", 95_000, 100_000, episodeId = "3011", season = 1, episode = 1, seriesId = "301")
        history.saveWatchPosition("301", ContentType.EPISODE, "The Storm", 94_000, 100_000, episodeId = "3012", season = 1, episode = 2, seriesId = "301")
        // Saving movie 201 again replaces its entry. That is why four saves leave three entries
        // and the later 70,000 wins.
        history.saveWatchPosition("201", ContentType.MOVIE, "Iron Harbor", 70_000, 100_000)

        assertEquals(3, history.history.value.size)
        assertEquals(70_000L, history.getSavedPosition("201"))
        // An episode's position is found by series id plus episode id; the series id alone finds
        // nothing and yields 0.
        assertEquals(94_000L, history.getSavedPosition("301", "3012"))
        assertEquals(0L, history.getSavedPosition("301"))
        // 95 % watched completes an item, as WatchHistory.isNearEnd says.
        assertEquals(listOf(true, false), listOf("3011", "3012").map { history.isContentCompleted("301", it) })
        assertEquals(listOf(true, false), listOf("3011", "3012").map { history.getWatchHistory("301", it)!!.isNearEnd() })
        assertEquals(listOf("3011"), history.getWatchedEpisodes("301"))

        // Saved to as soon as it is opened: what was stored stays.
        val reopened = WatchHistoryRepository(context)
        // A second instance on the same Context starts from the three stored entries, so one new
        // save makes four.
        reopened.saveWatchPosition("202", ContentType.MOVIE, "Night Signal", 10_000, 100_000)
        assertEquals(4, reopened.history.value.size)
        assertEquals(70_000L, reopened.getSavedPosition("201"))
        // Removing an entry drops its position back to 0 and the count back to 3.
        reopened.removeHistory("201")
        assertEquals(0L, reopened.getSavedPosition("201"))
        assertEquals(3, reopened.history.value.size)
    }

    @Test
    fun favouritesAndPreferencesPersist() {
        MovieFavoritesRepository(context).toggleFavorite("201")
        // 302 is toggled twice and ends unfavoured. Each check below builds a new repository, so
        // the answers come from storage.
        SeriesFavoritesRepository(context).apply { toggleFavorite("301"); toggleFavorite("302"); toggleFavorite("302") }
        assertEquals(setOf("201"), MovieFavoritesRepository(context).getFavoriteIds())
        assertEquals(listOf(true, false), listOf("301", "302").map { SeriesFavoritesRepository(context).isFavorite(it) })
        MovieFavoritesRepository(context).toggleFavorite("201")
        assertFalse(MovieFavoritesRepository(context).isFavorite("201"))

        val player = PlayerPreferences(context)
        // With nothing stored, the format defaults to MPEG_TS.
        assertEquals(PlaybackFormat.MPEG_TS, player.getPlaybackFormat())
        player.setPlaybackFormat(PlaybackFormat.HLS)
        // clearAll on the playlist store must leave the playback format, so the two are kept
        // apart.
        PlaylistRepository(context).clearAll()
        assertEquals(PlaybackFormat.HLS, PlayerPreferences(context).getPlaybackFormat())

        val parental = ParentalControlRepository(context)
        assertFalse(parental.isEnabled())
        // toggle returns the new state, true on the first call.
        assertTrue(parental.toggle())
        assertTrue(ParentalControlRepository(context).isEnabled())
    }
}

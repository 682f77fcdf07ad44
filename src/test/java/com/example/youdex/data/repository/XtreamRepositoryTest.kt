/*
 * Drives XtreamRepository against an XtreamPanelServer started as a field and stopped in @After.
 * The tests cover account info, the full content load with its stream-URL building and field
 * mapping, VOD and series details including the retry delay for an unknown series, and XMLTV guide
 * matching. Several built URLs are requested over HTTP to prove the panel actually serves them.
 */
package com.example.youdex.data.repository

import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.Episode
import com.example.youdex.data.model.Movie
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamPanelServer
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class XtreamRepositoryTest {
    private val server = XtreamPanelServer().start()
    private val base = server.baseUrl
    private val repo = XtreamRepository(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.stop()

    /**
     * Reads only the status code, then disconnects; a 200 shows that a built stream URL is served.
     */
    private fun httpStatus(url: String) = (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }

    @Test
    fun clientInfoOnlyForRightPassword() = runBlocking<Unit> {
        val info = repo.getClientInfo(base, "user", "pass")!!
        assertEquals(listOf("user", "Active", false, 0, 2), listOf(info.username, info.status, info.is_trial, info.active_cons, info.max_connections))
        // A wrong password gives null here, whereas loadAllContent throws.
        assertNull(repo.getClientInfo(base, "user", "wrong"))
    }

    @Test
    fun allContentLoadsWithPlayableUrls() = runBlocking<Unit> {
        val content = repo.loadAllContent(base, "user", "pass")

        assertEquals(listOf("1", "2", "3"), content.liveCategories.map { it.category_id })
        assertEquals(listOf("10", "11"), content.vodCategories.map { it.category_id })
        assertEquals(listOf("20", "21"), content.seriesCategories.map { it.category_id })
        assertEquals(listOf("101", "102", "103", "104", "105", "106"), content.liveChannels.map { it.id })
        val liveIds = content.liveCategories.map { it.category_id }.toSet()
        // Every channel's category must be one of the live category ids, not a name.
        assertTrue(content.liveChannels.all { it.category in liveIds })

        val mac = repo.getMacAddress()
        val news = content.liveChannels[0]
        // Live URLs carry the MAC through formatMacForUrl, while the movie URL below carries the
        // raw MAC; both forms are asserted.
        assertEquals(Channel(id = "101", name = "News 24", number = 1, streamUrl = "$base/live/user/pass/101.ts?mac=${repo.formatMacForUrl(mac)}", category = "1", epgChannelId = "news.br"), news)
        // Year taken out of the title, rating kept on the 10-point scale, "added" read as epoch seconds.
        val movie = content.movies.first { it.id == "201" }
        // With "added" read as seconds, 1,700,000,000 s becomes 1,700,000,000,000 ms in addedAt.
        assertEquals(
            Movie(id = "201", title = "Iron Harbor", year = 2021, rating = 7.4, genres = emptyList(), streamUrl = "$base/movie/user/pass/201.mp4?mac=$mac", category = "10", addedAt = 1_700_000_000_000),
            movie
        )
        val show = content.series.first { it.id == "301" }
        assertEquals(listOf("Lighthouse Keepers", 4.1, "20"), listOf(show.title, show.rating, show.category))
        assertEquals("Active", content.clientInfo?.status)
        // One guide entry for each of the six live channels.
        assertEquals(6, content.epgByChannel.size)
        assertEquals(listOf(200, 200), listOf(news.streamUrl, movie.streamUrl).map(::httpStatus))

        assertTrue(runCatching { repo.loadAllContent(base, "user", "wrong") }.isFailure)
    }

    @Test
    fun vodInfoAndSeriesEpisodesLoad() = runBlocking<Unit> {
        val vod = repo.getVodInfo(base, "user", "pass", "201")!!
        assertEquals(listOf("Action", "2021-05-14", "Iron Harbor (2021)"), listOf(vod.info?.genre, vod.info?.releaseDate, vod.movie_data?.name))
        // An unknown VOD id gives null instead of an exception.
        assertNull(repo.getVodInfo(base, "user", "pass", "999"))

        val episodes = repo.getSeriesInfo(base, "user", "pass", "301")
        // Episodes come back ordered by season, then by episode number.
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2), episodes.map { it.season to it.episode })
        val mac = repo.formatMacForUrl(repo.getMacAddress())
        assertEquals(Episode("3011", "Arrival", 1, 1, "$base/series/user/pass/3011.mp4?mac=$mac", thumbnailUrl = ""), episodes[0])
        assertEquals(200, httpStatus(episodes[0].streamUrl))

        // An unknown series is retried after 400, 800 and 1200 ms before giving up.
        val started = System.currentTimeMillis()
        assertEquals(emptyList<Episode>(), repo.getSeriesInfo(base, "user", "pass", "999"))
        // 400 + 800 + 1200 = 2400 ms, so the call cannot return sooner than that.
        assertTrue(System.currentTimeMillis() - started >= 2400)
    }

    @Test
    fun xmltvGuideIsMappedToChannels() = runBlocking<Unit> {
        val channels = repo.loadAllContent(base, "user", "pass").liveChannels
        val epg = repo.getEpgXmltv(base, "user", "pass", channels)

        // The guide is keyed by channel id, not by EPG id.
        assertEquals(channels.map { it.id }.toSet(), epg.keys)
        assertEquals(listOf("Morning Headlines", "Market Watch", "Weather Today"), epg.getValue("101").map { it.title })
        assertEquals("101", epg.getValue("101")[0].channelId)
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // The yyyy-MM-dd HH:mm:ss strings have a fixed width, so string order is time order. This
        // requires each channel's first programme to be airing now.
        assertTrue(epg.values.all { it[0].start <= now && now < it[0].end })

        val titles = epg.mapValues { (_, list) -> list.map { it.title } }
        // EpgXmltvFetch must give the same titles as calling getEpgXmltv directly.
        assertEquals(titles, EpgXmltvFetch(repo, base, "user", "pass", channels).invoke().mapValues { (_, list) -> list.map { it.title } })
        // EPG ids match loosely (case, punctuation), and a refused guide gives no EPG.
        val upper = channels.map { it.copy(epgChannelId = it.epgChannelId!!.uppercase()) }
        assertEquals(titles, repo.getEpgXmltv(base, "user", "pass", upper).mapValues { (_, list) -> list.map { it.title } })
        assertFalse(EpgXmltvFetch(repo, base, "user", "wrong", channels).invoke().isNotEmpty())
        // A programme whose channel lost its EPG id stays unmapped: a name with no Latin letters matches nothing.
        val greek = Channel(id = "199", name = "ΕΡΤ", number = 7, streamUrl = "", category = "1")
        val noRockId = channels.map { if (it.id == "106") it.copy(epgChannelId = null) else it } + greek
        // Channel 106 loses its key, and the Greek-named channel 199 gets none, so the keys are
        // the original set minus 106.
        assertEquals(channels.map { it.id }.toSet() - "106", repo.getEpgXmltv(base, "user", "pass", noRockId).keys)
    }
}

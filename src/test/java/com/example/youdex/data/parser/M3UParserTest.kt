/*
 * Exercises M3U parsing two ways: from a temporary file reached through a file: URI, and from the
 * playlist that XtreamPanelServer serves over HTTP. The first test pins down how EXTINF attributes
 * sort entries into channels, movies and series, and how ids, names, categories and fallbacks come
 * out. The second test has three checks. The panel's playlist must parse through
 * PlaylistRepository. The get.php URL must give an equal result. A wrong password must fail. The
 * server is stopped in finally, so a failed assertion cannot leave it running.
 */
package com.example.youdex.data.parser

import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.repository.PlaylistRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamPanelServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class M3UParserTest {

    @Test
    fun textIsSplitIntoChannelsMoviesAndSeries() = runBlocking<Unit> {
        val file = File.createTempFile("lista", ".m3u").apply { deleteOnExit() }
        // Each entry probes one rule. The first has a comma inside the name. Next come an empty
        // group-title beside group and content-type="vod", an EXTINF with no URL line, and a bare
        // URL with no EXTINF. Then a Séries group carrying plot, and an entry with no attributes
        // at all.
        file.writeText(
            """
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://l/a.png" group-title="Notícias",Canal, Um
            http://s/1.ts
            #EXTINF:-1 group-title="" group="Esportes" content-type="vod",Jogo
            http://s/2.mp4
            #EXTINF:-1,Sem url
            #EXTINF:-1 group-title="Filmes",Filme A
            http://s/3.mp4
            http://s/orfao.ts
            #EXTINF:-1 group-title="Séries HBO" plot="Drama",Show X
            http://s/4.mp4
            #EXTINF:-1,Sem grupo
            http://s/5.ts
            """.trimIndent()
        )
        val content = M3UParser.parseM3UFromUrl(file.toURI().toString())

        // Channel ids count every EXTINF line, so "Sem grupo", the sixth EXTINF, gets channel_6.
        // Movies and series count separately (movie_1, movie_2, series_1). "Sem url" and the
        // orphan URL produce nothing, and the name keeps everything after the first comma.
        assertEquals(listOf("channel_1" to "Canal, Um", "channel_6" to "Sem grupo"), content.channels.map { it.id to it.name })
        assertEquals(listOf("http://l/a.png", "Notícias", "http://s/1.ts"), content.channels[0].let { listOf(it.logoUrl, it.category, it.streamUrl) })
        // An entry with no group attributes falls back to the category Geral.
        assertEquals("Geral", content.channels[1].category)
        // Jogo gets its category from group because its group-title is empty.
        assertEquals(
            listOf(Triple("movie_1", "Jogo", "Esportes"), Triple("movie_2", "Filme A", "Filmes")),
            content.movies.map { Triple(it.id, it.title, it.category) }
        )
        // The Séries group yields one show whose description comes from plot, with one episode
        // whose id is series_1_s1e1.
        val show = content.series.single()
        assertEquals(listOf("series_1", "Show X", "Drama"), listOf(show.id, show.title, show.description))
        assertEquals(listOf("series_1_s1e1" to "http://s/4.mp4"), show.episodes.map { it.id to it.streamUrl })
    }

    @Test
    fun playlistDownloadedFromPanelIsParsed() = runBlocking<Unit> {
        val server = XtreamPanelServer().start()
        try {
            val base = server.baseUrl
            val content = PlaylistRepository(ApplicationProvider.getApplicationContext()).loadM3UPlaylistContent("$base/playlist/user/pass.m3u")

            // Categories appear in the order they are first seen in the panel's playlist.
            assertEquals(listOf("NEWS", "SPORTS", "RADIO FM"), content.channels.map { it.category }.distinct())
            assertEquals("News 24" to "$base/live/user/pass/101.ts", content.channels[0].let { it.name to it.streamUrl })
            assertEquals(listOf("Iron Harbor (2021)", "Night Signal (2023)", "The Quiet Orchard (2019)", "Paper Comets (2018)"), content.movies.map { it.title })
            assertEquals(10, content.series.size)
            assertEquals("Lighthouse Keepers S01E01" to "$base/series/user/pass/3011.mp4", content.series[0].let { it.title to it.episodes.single().streamUrl })
            // Whole parsed structures are compared by equality, so every channel, movie and series
            // from both URLs must match.
            assertEquals(content, M3UParser.parseM3UFromUrl("$base/get.php?username=user&password=pass&type=m3u_plus"))
            // A wrong password must surface as a thrown failure, not as empty content.
            assertTrue(runCatching { M3UParser.parseM3UFromUrl("$base/playlist/user/wrong.m3u") }.isFailure)
        } finally {
            server.stop()
        }
    }
}

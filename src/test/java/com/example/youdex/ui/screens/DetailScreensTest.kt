/*
 * Compose tests for the movie and series detail screens. A real `XtreamRepository` fetches data
 * from a stub panel inside `runBlocking` before composing. Every callback appends a tag to
 * `calls`, and each test compares that list with the clicks or keys it sent. Key sequences are
 * pressed in one batch on the root, so their order alone decides what the highlight reaches.
 */
package com.example.youdex.ui.screens

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.model.Episode
import com.example.youdex.data.repository.XtreamRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.XtreamPanelServer

/**
 * The panel is built for each test instance and stopped in `stop`.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class DetailScreensTest {
    @get:Rule val compose = createComposeRule()
    private val panel = XtreamPanelServer().start()
    private val xtream = XtreamRepository(ApplicationProvider.getApplicationContext<Application>())
    private val calls = mutableListOf<String>()

    @After fun stop() = panel.stop()

    /**
     * All keys are pressed in one input block, in list order, without waiting for idle between
     * them.
     */
    private fun keys(k: List<Key>) = compose.onRoot().performKeyInput { k.forEach { pressKey(it) } }

    private fun openMovie() {
        // Movie "201" is taken from the panel's VOD list, not built locally, so the screen shows
        // the fetched fields.
        val movie = runBlocking { xtream.getVodStreams(panel.baseUrl, "user", "pass") }.first { it.id == "201" }
        compose.setContent {
            MovieDetailScreen(movie, onBackClick = { calls += "back" }, onPlayClick = { calls += "play" }, onFavoriteClick = { calls += "fav" })
        }
    }

    private fun openSeries() {
        val series = runBlocking { xtream.getSeries(panel.baseUrl, "user", "pass") }.first { it.id == "301" }
        val episodes = runBlocking { xtream.getSeriesInfo(panel.baseUrl, "user", "pass", "301") }
        compose.setContent {
            // Episodes are recorded as "season x episode title", so 2x2 Fog means season 2,
            // episode 2.
            SeriesDetailScreen(series, episodes, onEpisodeSelected = { calls += "${it.season}x${it.episode} ${it.title}" },
                onClose = { calls += "close" }, onFavoriteClick = { calls += "fav" })
        }
    }

    @Test fun movieDetailShowsTheMovieAndCallsItsActions() {
        openMovie()
        // The title is shown with its year in parentheses, and the rating as 7.4.
        compose.onNodeWithText("Iron Harbor (2021)").assertExists()
        compose.onNodeWithText("7.4").assertExists()
        compose.onNodeWithContentDescription("Favorito").performClick()
        compose.onNodeWithText("Reproduzir").performClick()
        assertEquals(listOf("fav", "play"), calls)
    }

    @Test fun movieDetailKeysMoveTheHighlightAndActivateIt() {
        openMovie()
        // Traced from the expected calls: Enter on the initial highlight plays. Two Lefts reach
        // back. Down and two Rights reach the favourite. The yellow key also triggers the
        // favourite.
        keys(listOf(Key.Enter, Key.DirectionLeft, Key.DirectionLeft, Key.Enter, Key.DirectionDown, Key.DirectionRight, Key.DirectionRight, Key.Enter, Key.ProgramYellow))
        assertEquals(listOf("play", "back", "fav", "fav"), calls)
    }

    @Test fun seriesDetailShowsSeasonsSwitchesAndPicksAnEpisode() {
        openSeries()
        compose.onNodeWithText("Lighthouse Keepers").assertExists()
        compose.onNodeWithText("T1").assertExists()
        compose.onNodeWithText("Lights Out").assertExists()
        // Opening T2 swaps the episode list, so the season 1 episode disappears.
        compose.onNodeWithText("T2").performClick()
        compose.onNodeWithText("Lights Out").assertDoesNotExist()
        compose.onNodeWithText("Fog").performClick()
        assertEquals(listOf("2x2 Fog"), calls)
    }

    @Test fun seriesDetailKeysWalkBackSeasonsEpisodesAndFavourite() {
        openSeries()
        // Down, Right and Enter open T2, removing Lights Out. Three Downs and Enter then pick
        // episode 2x2 Fog.
        keys(listOf(Key.DirectionDown, Key.DirectionRight, Key.Enter, Key.DirectionDown, Key.DirectionDown, Key.DirectionDown, Key.Enter))
        compose.onNodeWithText("Lights Out").assertDoesNotExist()
        // Three Ups and Right reach the favourite. Left reaches close. Escape also calls close, so
        // close appears twice.
        keys(listOf(Key.DirectionUp, Key.DirectionUp, Key.DirectionUp, Key.DirectionRight, Key.Enter, Key.DirectionLeft, Key.Enter, Key.Escape))
        assertEquals(listOf("2x2 Fog", "fav", "close", "close"), calls)
    }

    @Test fun seriesDetailUpAfterASeasonSwitchKeepsTheFocusedEpisodeInView() {
        val series = runBlocking { xtream.getSeries(panel.baseUrl, "user", "pass") }.first { it.id == "301" }
        // Builds 2 seasons of 30 episodes each, ids "1-1" to "2-30", so the list is longer than
        // the screen.
        val episodes = (1..2).flatMap { s -> (1..30).map { Episode("$s-$it", "T$s Capítulo $it", s, it, "") } }
        compose.setContent { SeriesDetailScreen(series, episodes, onEpisodeSelected = {}, onClose = {}, onFavoriteClick = {}) }
        // Down to the seasons, into the list and 19 rows on; the other season opens at that row.
        repeat(21) { keys(listOf(Key.DirectionDown)); compose.waitForIdle() }
        compose.onNodeWithText("T2").performClick()
        keys(listOf(Key.DirectionUp))
        // `assertIsDisplayed` requires the row to be visible on screen, not merely composed.
        compose.onNodeWithText("T2 Capítulo 19").assertIsDisplayed()
    }
}

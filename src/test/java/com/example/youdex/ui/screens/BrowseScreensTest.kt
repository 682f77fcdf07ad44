/*
 * Robolectric Compose tests for the TV home, live TV, radio, movies and series screens. Before
 * each test, `loadPlaylist` sets an active Xtream playlist on a stub panel, with a stub device
 * backend, and waits for channels, movies and series. Each test then composes a screen with
 * snapshot-state holders standing in for the caller. Those holders recompute the list the screen
 * gets from the chosen category and search text, so a click or typed query recomposes just as in
 * the app. Interaction is by clicks on text nodes or by Android key codes sent to the root.
 */
package com.example.youdex.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.view.KeyEvent as K
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.youdex.data.model.Channel
import com.example.youdex.data.model.ChannelCategory
import com.example.youdex.data.model.ContentType
import com.example.youdex.data.model.Movie
import com.example.youdex.data.model.MovieCategory
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.model.Series
import com.example.youdex.data.repository.WatchHistoryRepository
import com.example.youdex.ui.screens.home.HomeScreenTV
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import com.example.youdex.util.AppConfig
import com.example.youdex.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.DeviceServer
import stubs.XtreamPanelServer

/**
 * A landscape TV-sized configuration is used for every test. The panel and backend servers are
 * built per test instance and stopped in `stop`.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class BrowseScreensTest {
    @get:Rule val compose = createComposeRule()
    private val panel = XtreamPanelServer().start()
    private val device = DeviceServer().start()
    private lateinit var vm: PlaylistViewModel

    @Before fun loadPlaylist() {
        AppConfig.BACKEND_BASE_URL = device.baseUrl
        vm = PlaylistViewModel(RuntimeEnvironment.getApplication())
        vm.setActivePlaylist(Playlist(name = "Painel", url = panel.baseUrl, username = "user", password = "pass", type = PlaylistType.XTREAM))
        // All three catalogues must be non-empty and loading finished before any test runs, since
        // every test reads them synchronously.
        waitUntil { !vm.isLoading.value && vm.channels.value.isNotEmpty() && vm.movies.value.isNotEmpty() && vm.series.value.isNotEmpty() }
    }

    @After fun stop() {
        panel.stop()
        device.stop()
    }

    private fun text(t: String) = compose.onNodeWithText(t, substring = true)
    /**
     * Each Android key code is wrapped in a Compose `Key` and pressed on the root in the order
     * given. Focus handling decides which node receives it.
     */
    private fun keys(vararg k: Int) = k.forEach { key -> compose.onRoot().performKeyInput { pressKey(Key(key)) } }

    @Test fun homeTvCardsAndButtonsCallTheirCallbacksAndThePlaylistStatusShows() {
        // The playlist status text needs client info, which is fetched explicitly here and
        // awaited.
        vm.refreshClientInfo(vm.activePlaylist.value!!)
        waitUntil { vm.activePlaylist.value?.clientInfo != null }
        val calls = mutableListOf<String>()
        // Builds a callback that appends its own name, so the order of `calls` shows which
        // parameter each control invokes.
        val cb = { name: String -> { calls += name; Unit } }
        compose.setContent {
            HomeScreenTV(cb("live"), cb("movies"), cb("series"), cb("account"), cb("users"), cb("info"), cb("settings"), cb("radio"), cb("music"), cb("refresh"), cb("mode"), vm)
        }
        text("Painel: ativa").assertExists()
        listOf("Canais", "Filmes", "Séries", "Playlist", "Usuários", "Rádio", "Música", "Modo Mobile").forEach { compose.onNodeWithText(it).performClick() }
        listOf("Refresh", "Settings", "User").forEach { compose.onNodeWithContentDescription(it).performClick() }
        // The visible labels differ from the parameter names: "Playlist" calls info, "Usuários"
        // calls users, "Modo Mobile" calls mode, and the "User" icon calls account.
        assertEquals(listOf("live", "movies", "series", "info", "users", "radio", "music", "mode", "refresh", "settings", "account"), calls)
    }

    @Test fun liveTvCategoryShowsItsChannelsWithTheGuideSearchNarrowsThemAndAClickHandsTheChannelOn() {
        // The "Agora:" lines depend on the guide, so the test waits until guide data per channel
        // exists.
        waitUntil { vm.epgByChannel.value.isNotEmpty() }
        val categories = vm.buildChannelCategoriesWithIcons()
        var category by mutableStateOf<ChannelCategory?>(null)
        var search by mutableStateOf("")
        var played: Channel? = null
        // No guide of its own; its name is in another channel's programme ("Morning Headlines" on News 24).
        val guideless = Channel(id = "199", name = "Headlines", number = 199, streamUrl = "${panel.baseUrl}/live/user/pass/199.ts", category = "2")
        compose.setContent {
            // Before a category is picked, the list is empty. After a pick, that category's
            // channels plus `guideless` are filtered by the search text, ignoring case.
            val channels = category?.let { vm.getChannelsByCategory(it.id) + guideless }.orEmpty().filter { it.name.contains(search, ignoreCase = true) }
            LiveTVScreen(
                vm, categories, channels, category, null, { category = it }, { played = it }, {},
                onHomeClick = {}, onMoviesClick = {}, onTvSeriesClick = {}, searchText = search, onSearchTextChange = { search = it }
            )
        }
        compose.onNodeWithText("SPORTS").performClick()
        text("Sport Arena").assertExists()
        text("Agora: Football Live").assertExists()
        compose.onNodeWithText("Headlines").assertExists()
        // Only 2 "Agora:" lines appear although 3 channels show. `Headlines` gets none even though
        // its name occurs in News 24's programme, so guide data is matched per channel, not by
        // name text.
        compose.onAllNodesWithText("Agora:", substring = true).assertCountEquals(2) // Sport Arena's and Match Day's
        // News 24 belongs to another category, so it is absent from the SPORTS list.
        text("News 24").assertDoesNotExist()
        // Typing "match" recomposes the list through `search`. It keeps Match Day and drops Sport
        // Arena.
        compose.onNode(hasSetTextAction()).performTextInput("match")
        text("Sport Arena").assertDoesNotExist()
        text("Match Day").performClick()
        // The test waits up to 2 s for the callback instead of assuming the click reports
        // synchronously.
        compose.waitUntil(2_000) { played != null }
        assertEquals("Match Day", played!!.name)
    }

    @Test fun radioListShowsOnlyTheRadiosWithoutSearchAndPlaysOnClickOrOk() {
        // The radio category is built locally from `radioChannels`, with its count as the list
        // size and no icon.
        val radio = ChannelCategory("radio", "Rádios", vm.radioChannels.size, null)
        var played: Channel? = null
        var doubled: Channel? = null
        compose.setContent {
            LiveTVScreen(
                viewModel = vm, categories = listOf(radio), channels = vm.radioChannels, selectedCategory = radio, selectedChannel = null,
                onCategorySelected = {}, onChannelClick = { played = it }, onBack = {}, onHomeClick = {}, onMoviesClick = {},
                onTvSeriesClick = {}, onChannelDoubleClick = { doubled = it }
            )
        }
        text("Radio Jazz FM").assertExists()
        text("News 24").assertDoesNotExist()
        // No text field exists at all for the radio list, so there is no search there.
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
        text("Radio Rock FM").performClick()
        compose.waitUntil(2_000) { played != null }
        assertEquals("Radio Rock FM", played!!.name)
        // OK on the focused row plays at once; a second OK within 400 ms is a double click.
        keys(K.KEYCODE_DPAD_UP, K.KEYCODE_ENTER)
        assertEquals("Radio Jazz FM", played?.name)
        keys(K.KEYCODE_ENTER)
        assertEquals("Radio Jazz FM", doubled?.name)
    }

    @Test fun moviesShowCategoriesGridSearchAndContinueWatchingAndAClickOpensAMovie() {
        // A saved position of 30 s out of 120 s is not near the end, so movie "202" qualifies for
        // continue watching.
        val history = WatchHistoryRepository(RuntimeEnvironment.getApplication())
        runBlocking { history.saveWatchPosition("202", ContentType.MOVIE, "Night Signal", 30_000, 120_000) }
        val movies = vm.movies.value
        // History entries near their end are dropped. The rest are mapped to movies by id, and
        // entries with no matching movie vanish through `mapNotNull`.
        val continueWatching = history.history.value.filter { !it.isNearEnd() }.mapNotNull { h -> movies.find { it.id == h.contentId } }
        // The continue-watching category is placed first, with a count equal to its list size: 1
        // here.
        val categories = listOf(MovieCategory("continue_watching", "CONTINUE ASSISTINDO", continueWatching.size)) + vm.buildMovieCategories()
        var categoryId by mutableStateOf<String?>(null)
        var query by mutableStateOf("")
        var opened: Movie? = null
        compose.setContent {
            // The base list is all movies when no category is chosen, the continue-watching list
            // for that id, and otherwise a filter by category. The title search is applied after
            // that.
            val base = when (categoryId) { null -> movies; "continue_watching" -> continueWatching; else -> movies.filter { it.category == categoryId } }
            MoviesScreen(
                categories, base.filter { it.title.contains(query, ignoreCase = true) }, categories.find { it.id == categoryId },
                { categoryId = if (categoryId == it.id) null else it.id }, { opened = it }, {}, {}, {}, {}, {}, {}, query, { query = it }
            )
        }
        // With no category chosen, all four titles and the "MOVIES | ACTION" category are shown.
        listOf("Iron Harbor", "Night Signal", "The Quiet Orchard", "Paper Comets", "MOVIES | ACTION").forEach { text(it).assertExists() }
        text("CONTINUE ASSISTINDO").performClick()
        text("Night Signal").assertExists()
        text("Iron Harbor").assertDoesNotExist()
        // This second click clears the category, so the search below runs over all movies.
        text("CONTINUE ASSISTINDO").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("paper")
        text("The Quiet Orchard").assertDoesNotExist()
        text("Paper Comets").performClick()
        assertEquals("Paper Comets", opened?.title)
    }

    @Test fun seriesShowCategoriesGridSearchAndAClickOpensASeries() {
        val series = vm.series.value
        val categories = vm.buildSeriesCategories()
        var categoryId by mutableStateOf<String?>(null)
        var query by mutableStateOf("")
        var opened: Series? = null
        compose.setContent {
            SeriesScreen(
                categories, series.filter { (categoryId == null || it.category == categoryId) && it.title.contains(query, ignoreCase = true) },
                categories.find { it.id == categoryId }, { categoryId = if (categoryId == it.id) null else it.id }, { opened = it },
                {}, {}, {}, {}, {}, query, { query = it }
            )
        }
        text("Lighthouse Keepers").assertExists()
        // The drama category excludes Office Hours. Clicking it again returns the full list.
        text("SERIES | DRAMA").performClick()
        text("Office Hours").assertDoesNotExist()
        text("SERIES | DRAMA").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("office")
        text("Lighthouse Keepers").assertDoesNotExist()
        text("Office Hours").performClick()
        assertEquals("Office Hours", opened?.title)
    }

    /**
     * Here selecting a category only sets it and never clears it. Keys alone drive both the
     * category list and the grid.
     */
    @Test fun moviesDpadMovesThroughCategoriesAndGridAndOkSelects() {
        val movies = vm.movies.value
        val categories = vm.buildMovieCategories()
        var categoryId by mutableStateOf<String?>(null)
        var opened: Movie? = null
        compose.setContent {
            MoviesScreen(
                categories, movies.filter { categoryId == null || it.category == categoryId }, categories.find { it.id == categoryId },
                { categoryId = it.id }, { opened = it }, {}, {}, {}, {}, {}, {}, "", {}
            )
        }
        // Down and then Enter picks a category whose grid holds The Quiet Orchard but not Iron
        // Harbor.
        keys(K.KEYCODE_DPAD_DOWN, K.KEYCODE_ENTER)
        text("The Quiet Orchard").assertExists()
        text("Iron Harbor").assertDoesNotExist()
        // Two moves right within that grid and Enter open Paper Comets.
        keys(K.KEYCODE_DPAD_RIGHT, K.KEYCODE_DPAD_RIGHT, K.KEYCODE_ENTER)
        assertEquals("Paper Comets", opened?.title)
        // Going back left, up to the categories and Enter selects a category that holds Iron
        // Harbor again.
        keys(K.KEYCODE_DPAD_LEFT, K.KEYCODE_DPAD_LEFT, K.KEYCODE_DPAD_UP, K.KEYCODE_ENTER)
        text("Iron Harbor").assertExists()
    }
}

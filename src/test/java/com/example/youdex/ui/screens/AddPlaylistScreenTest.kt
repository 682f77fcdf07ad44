/*
 * UI tests for the add-playlist form against a stub Xtream panel. Each test types into fields
 * found by their label texts and presses "Adicionar Lista". It then waits for the
 * `onPlaylistAdded` callback or an error text. Results are checked in two places: the `added`
 * record of callback arguments, and the playlists a fresh repository reads back. The failure cases
 * assert that both stay empty.
 */
package com.example.youdex.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.model.PlaylistType
import com.example.youdex.data.repository.PlaylistRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.XtreamPanelServer

/**
 * The tall screen qualifier keeps every field and button of the form composed, so lookups by text
 * find them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class AddPlaylistScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * JUnit builds a new instance per test, so each test gets its own started panel, which `stop`
     * closes after the test.
     */
    private val panel = XtreamPanelServer().start()
    /**
     * Each callback is stored as the list [server or URL, user, password, name], in the lambda's
     * argument order.
     */
    private val added = mutableListOf<List<String>>()
    private var backs = 0
    /**
     * This is re-read from a new repository on every access, so it reflects what is persisted at
     * that moment.
     */
    private val saved get() = PlaylistRepository(ApplicationProvider.getApplicationContext()).getPlaylists()

    @After fun stop() = panel.stop()

    private fun open() = compose.setContent {
        AddPlaylistScreen(onBack = { backs++ }, onPlaylistAdded = { s, u, p, n -> added += listOf(s, u, p, n) })
    }

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)
    private fun submit() = compose.onNodeWithText("Adicionar Lista").performClick()
    /**
     * The condition counts matches instead of asserting, so polling neither throws while the text
     * is absent nor fails when it appears more than once.
     */
    private fun shows(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithTextCount(text) > 0
    }

    @Test fun xtreamPanelIsCheckedSavedAndReported() {
        open()
        type("Nome da Lista", "Casa"); type("Servidor", panel.baseUrl); type("Usuário", "user"); type("Senha", "pass")
        submit()
        compose.waitUntil(10_000) { added.isNotEmpty() }
        assertEquals(listOf(listOf(panel.baseUrl, "user", "pass", "Casa")), added)
        // A successful add also calls `onBack` exactly once.
        assertEquals(1, backs)
        val p = saved.single()
        // The stub panel's categories are stored with the list: 3 of them.
        assertEquals(listOf(PlaylistType.XTREAM, "user", "pass", 3), listOf(p.type, p.username, p.password, p.categories.size))
    }

    @Test fun m3uUrlIsFetchedSavedAndReported() {
        val url = "${panel.baseUrl}/playlist/user/pass.m3u"
        open()
        compose.onNodeWithText("M3U").performClick()
        type("Nome da Lista", "Lista"); type("URL M3U", url)
        submit()
        compose.waitUntil(10_000) { added.isNotEmpty() }
        // For M3U the callback gets empty username and password strings, while the saved playlist
        // keeps the username as null.
        assertEquals(listOf(listOf(url, "", "", "Lista")), added)
        val p = saved.single()
        assertEquals(listOf(PlaylistType.M3U, url, null), listOf(p.type, p.url, p.username))
    }

    /**
     * Validation runs in a fixed order. An empty name is reported first. With a name and only a
     * user, the Xtream check fails. After switching to M3U, the missing URL is reported.
     */
    @Test fun emptyFieldsShowTheScreensOwnErrors() {
        open()
        submit()
        compose.onNodeWithText("Nome da lista não pode estar vazio.").assertExists()
        type("Nome da Lista", "Casa"); type("Usuário", "user")
        submit()
        compose.onNodeWithText("Por favor, preencha todos os campos Xtream.").assertExists()
        compose.onNodeWithText("M3U").performClick()
        submit()
        compose.onNodeWithText("Por favor, insira a URL da lista M3U.").assertExists()
        assertEquals(emptyList<Any>(), saved + added)
    }

    @Test fun wrongPasswordShowsTheFailureAndSavesNothing() {
        open()
        type("Nome da Lista", "Casa"); type("Servidor", panel.baseUrl); type("Usuário", "user"); type("Senha", "wrong")
        submit()
        // The panel stub rejects the password "wrong", and its error text is shown after the
        // screen's own prefix.
        shows("Erro ao adicionar lista Xtream: Credenciais inválidas ou conta inativa")
        assertEquals(emptyList<Any>(), saved + added)
    }
}

/**
 * Counts the semantics nodes whose text matches. `shows` relies on this so it can poll without an
 * exception while no node exists.
 */
private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

/*
 * Renders the phone home screen on a 411 by 891 dp window and records which callback each control
 * runs. Each card is clicked by its text and each icon button by its content description. The
 * expected list shows that the "Informac" card and the Profile icon both call onNavigateToAccount,
 * and that onReloadPortal is reached only through Refresh.
 */
package com.example.youdex.ui.screens.home

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeScreenMobileTest {
    @get:Rule val compose = createComposeRule()

    @Test fun cardsAndButtonsCallTheirCallbacks() {
        val calls = mutableListOf<String>()
        compose.setContent {
            HomeScreenMobile(
                onNavigateToLiveTV = { calls += "tv" }, onNavigateToMovies = { calls += "movies" },
                onNavigateToSeries = { calls += "series" }, onNavigateToAccount = { calls += "account" },
                onNavigateToSettings = { calls += "settings" }, onReloadPortal = { calls += "reload" },
                onToggleMode = { calls += "mode" }
            )
        }
        // onNodeWithText matches whole text by default, so each label, "Informac" included, must
        // read exactly so.
        listOf("Canais", "Filmes", "Series", "Informac", "Modo TV").forEach { compose.onNodeWithText(it).performClick() }
        listOf("Refresh", "Settings", "Profile").forEach { compose.onNodeWithContentDescription(it).performClick() }
        assertEquals(listOf("tv", "movies", "series", "account", "mode", "reload", "settings", "account"), calls)
    }
}

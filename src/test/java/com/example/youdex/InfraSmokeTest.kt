package com.example.youdex

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InfraSmokeTest {
    @get:Rule val compose = createComposeRule()

    @Test fun resourcesAndCompose() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("YouDex", ctx.getString(R.string.app_name))
        compose.setContent { Text("Olá") }
        compose.onNodeWithText("Olá").assertIsDisplayed()
    }
}

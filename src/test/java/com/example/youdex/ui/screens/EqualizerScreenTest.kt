package com.example.youdex.ui.screens

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.util.Optional

/**
 * Robolectric's equalizer engine with a level range and band levels: the stock shadow answers the range 0..0 and
 * fails reading a band level never set (it writes a 4-byte default into the 2-byte answer). On SDK 35 it no longer
 * lists the effects made, so the last one asked is kept here.
 */
@Implements(Equalizer::class)
class RangedEqualizerShadow : ShadowEqualizer() {
    @RealObject lateinit var equalizer: Equalizer

    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        last = equalizer
        return when (AudioEffect.byteArrayToInt(parameter.array())) {
            Equalizer.PARAM_LEVEL_RANGE -> Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(-1500) + AudioEffect.shortToByteArray(1500)))
            Equalizer.PARAM_BAND_LEVEL -> Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(0)))
            else -> super.getDefaultParameter(parameter)
        }
    }

    companion object { var last: Equalizer? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp", shadows = [RangedEqualizerShadow::class])
class EqualizerScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test fun startsOnSwitchesOffAndOnAndMovesABand() {
        compose.setContent { EqualizerScreen(sessionId = 7, onBack = {}) }
        val eq = RangedEqualizerShadow.last!!
        val states = mutableListOf(eq.enabled)
        compose.onNodeWithText("Ligado").performClick()
        states += eq.enabled
        compose.onNodeWithText("Desligado").performClick()
        states += eq.enabled
        assertEquals(listOf(true, false, true), states)
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(600f) }
        assertEquals(600, eq.getBandLevel(0).toInt())
    }
}

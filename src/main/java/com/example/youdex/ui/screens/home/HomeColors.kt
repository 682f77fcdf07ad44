/*
 * Defines fixed ARGB colours for the home screen, which HomeGradients combines into background,
 * card and logo brushes.
 */
package com.example.youdex.ui.screens.home

import androidx.compose.ui.graphics.Color

object HomeColors {
    val BackgroundStart = Color(0xFF000000)
    val BackgroundMid   = Color(0xFF1D003B)
    val BackgroundEnd   = Color(0xFFFF6B3A)
    val CardCanaisStart = Color(0xFF2FB16F)
    val CardCanaisEnd   = Color(0xFF1F8B56)
    val CardFilmesStart = Color(0xFFFF8A4A)
    val CardFilmesEnd   = Color(0xFFFF6B3A)
    val CardSeriesStart = Color(0xFF6B7BFF)
    val CardSeriesEnd   = Color(0xFF5860D6)
    /**
     * LogoStart and LogoMid equal CardFilmesStart and CardFilmesEnd, so the logo shares the films
     * card hues.
     */
    val LogoStart       = Color(0xFFFF8A4A)
    val LogoMid         = Color(0xFFFF6B3A)
    val LogoEnd         = Color(0xFF6B7BFF)
    val statusOnline    = Color(0xFF00FF00)
    val white           = Color(0xFFFFFFFF)
}

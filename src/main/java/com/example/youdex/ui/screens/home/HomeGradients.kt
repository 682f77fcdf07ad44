/*
 * Builds home screen brushes from HomeColors, sized to the caller's area: one diagonal background,
 * three vertical card gradients and one horizontal logo gradient.
 */
package com.example.youdex.ui.screens.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

/**
 * The gradient ends at half the height, so for a 1000×800 area it reaches (1000, 400), and points
 * beyond it take the last colour.
 */
fun getBackgroundGradient(width: Float, height: Float) = Brush.linearGradient(
    colors = listOf(HomeColors.BackgroundStart, HomeColors.BackgroundMid, HomeColors.BackgroundEnd),
    start = Offset(0f, 0f),
    end = Offset(width, height * 0.5f)
)

fun getCardCanaisGradient(width: Float, height: Float) = Brush.verticalGradient(
    colors = listOf(HomeColors.CardCanaisStart, HomeColors.CardCanaisEnd),
    startY = 0f,
    endY = height
)

fun getCardFilmesGradient(width: Float, height: Float) = Brush.verticalGradient(
    colors = listOf(HomeColors.CardFilmesStart, HomeColors.CardFilmesEnd),
    startY = 0f,
    endY = height
)

fun getCardSeriesGradient(width: Float, height: Float) = Brush.verticalGradient(
    colors = listOf(HomeColors.CardSeriesStart, HomeColors.CardSeriesEnd),
    startY = 0f,
    endY = height
)

fun getLogoGradient(width: Float) = Brush.horizontalGradient(
    colors = listOf(HomeColors.LogoStart, HomeColors.LogoMid, HomeColors.LogoEnd),
    startX = 0f,
    endX = width
)

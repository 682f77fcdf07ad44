/*
 * Builds one fixed dark Material 3 color scheme from the palette colors and applies it with the
 * shared Typography. YouDexTheme does not read its darkTheme or dynamicColor parameters, so every
 * caller gets the same scheme.
 */
package com.example.youdex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Primary and tertiary share the same red, and any role not listed keeps its darkColorScheme
 * default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ColorPrimary,
    onPrimary = White,

    secondary = MediumGrey,
    onSecondary = White,

    tertiary = ColorPrimary,
    onTertiary = White,

    background = Black,
    onBackground = LightGrey,
    surface = DarkGrey,
    onSurface = LightGrey,
)

@Composable
fun YouDexTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The app always uses its own dark scheme
    val colorScheme = DarkColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

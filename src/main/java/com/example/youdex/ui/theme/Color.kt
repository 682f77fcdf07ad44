package com.example.youdex.ui.theme

import androidx.compose.ui.graphics.Color

// Esquema de cores baseado em #D90429 e variações neutras
val ColorPrimary = Color(0xFFD90429)      // vermelho destaque principal
/**
 * Darker shade for pressed or secondary red surfaces.
 */
val ColorPrimaryDark = Color(0xFF9B021D)  // vermelho mais escuro
val ColorAccent = Color(0xFFD90429)       // pode ser usado em botões secundários / highlights

val Black = Color(0xFF000000)             // fundo principal
val DarkGrey = Color(0xFF1A1A1A)          // superfícies elevadas / cartões
val MediumGrey = Color(0xFF2B2B2B)        // cor secundária
val LightGrey = Color(0xFFD9D9D9)         // texto primário
val White = Color(0xFFFFFFFF)             // contraste máximo

// Aliases
val YouDexRed = ColorPrimary
/**
 * These aliases give the older names the current palette.
 */
val YouDexDarkRed = ColorPrimaryDark
val YouDexWhite = White
val YouDexDark = DarkGrey
val YouDexDarkSurface = DarkGrey
/**
 * Despite its name, this is the same red as ColorPrimary.
 */
val YouDexYellow = Color(0xFFD90429)

// Paleta complementar mapeada para o esquema atual
val YouDexPurple = ColorPrimary
val YouDexDarkPurple = DarkGrey
val YouDexBlue = ColorPrimary
val YouDexDarkBlue = DarkGrey
val YouDexLightPurple = MediumGrey

package com.example.youdex.ui.screens

/**
 * Adding a constant breaks every exhaustive `when` expression over this enum.
 */
enum class PlaylistType {
    XTREAM,
    M3U
}

/*
 * Declares three status levels a playlist can take, as enum constants.
 */
package com.example.youdex.ui.screens.home

enum class PlaylistStatus { ACTIVE, WARNING, EXPIRED }

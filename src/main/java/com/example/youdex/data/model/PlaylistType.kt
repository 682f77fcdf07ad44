/*
 * Lists two playlist source kinds, XTREAM and M3U, as enum constants.
 */
package com.example.youdex.data.model

enum class PlaylistType {
    XTREAM,
    M3U
}

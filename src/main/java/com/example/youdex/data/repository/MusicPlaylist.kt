/*
 * Immutable playlist record: an id, a display name and an ordered list of track ids.
 */
package com.example.youdex.data.repository

data class MusicPlaylist(
    val id: String,
    val name: String,
    val trackIds: List<Long>
)

/*
 * Holds one audio track's metadata, a string URI, optional artwork URI and folder name.
 */
package com.example.youdex.ui.screens

data class LocalAudioTrack(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val albumId: Long,
    val durationMs: Long,
    val uri: String,
    val artworkUri: String?,
    val folder: String
)

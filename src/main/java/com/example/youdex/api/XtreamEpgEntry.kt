package com.example.youdex.api

// ── EPG ────────────────────────────────────────────────────────────────────

data class XtreamEpgEntry(
    val title: String,
    val start: String,
    val end: String,
    val description: String? = null,
    val epg_id: String? = null,
    val channelId: String? = null
)

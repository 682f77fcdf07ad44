/*
 * Episode record whose fields all default to null; further details nest in info.
 */
package com.example.youdex.api

data class XtreamEpisode(
    val id: String? = null,
    val episode_id: String? = null,
    val title: String? = null,
    val container_extension: String? = null,
    val info: XtreamEpisodeInfo? = null,
    val episode_num: Int? = null,
    val season_number: Int? = null
)

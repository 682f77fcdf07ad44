package com.example.youdex.api

/**
 * One entry of get_live_streams, get_vod_streams or get_series; each list fills its own fields.
 */
data class XtreamStream(
    val num: Int? = null,
    val name: String? = null,
    val stream_id: Int? = null,
    val series_id: Int? = null,
    val stream_icon: String? = null,
    val cover: String? = null,
    val epg_channel_id: String? = null,
    val category_id: String? = null,
    val container_extension: String? = null,
    val tv_archive: Int? = null,
    val tv_archive_duration: Int? = null,
    val added: String? = null,
    val added_at: String? = null,
    val created_at: String? = null,
    val release_date: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
    val rating_5based: Double? = null,
    val plot: String? = null
)

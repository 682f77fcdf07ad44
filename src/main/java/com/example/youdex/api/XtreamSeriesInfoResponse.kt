package com.example.youdex.api

import com.google.gson.JsonElement

/**
 * get_series_info: episodes keyed by season, kept raw because panels send arrays or objects.
 */
data class XtreamSeriesInfoResponse(
    val episodes: JsonElement?
)

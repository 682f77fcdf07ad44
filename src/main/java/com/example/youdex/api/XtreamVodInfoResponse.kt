/*
 * Pairs an optional XtreamVodInfo with optional XtreamVodMovieData; either part may be null.
 */
package com.example.youdex.api

data class XtreamVodInfoResponse(
    val info: XtreamVodInfo?,
    val movie_data: com.example.youdex.api.XtreamVodMovieData?
)

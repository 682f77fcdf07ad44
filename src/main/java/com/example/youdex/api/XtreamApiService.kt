/*
 * Each call is a suspend function returning a Retrofit Response, so callers check isSuccessful and
 * the body themselves rather than catching HTTP error codes, while network failures still throw.
 * Username and password travel as query parameters on every request, and most list calls also send
 * mac. Each @Query value is appended after the fixed action in the path, giving for example
 * player_api.php?action=get_live_streams&username=u&password=p&mac=m.
 */
package com.example.youdex.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Xtream Codes panel API: player_api.php with an action per list, and xmltv.php for the guide.
 */
interface XtreamApiService {
    /**
     * With no action and no mac, the bare call's reply is parsed as XtreamAuthResponse.
     */
    @GET("player_api.php")
    suspend fun authenticate(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<XtreamAuthResponse>

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("mac") mac: String
    ): Response<List<XtreamCategory>>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("mac") mac: String
    ): Response<List<XtreamStream>>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("mac") mac: String
    ): Response<List<XtreamCategory>>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("mac") mac: String
    ): Response<List<XtreamStream>>

    /**
     * vodId is sent as text, so a numeric stream_id must be converted with toString first.
     */
    @GET("player_api.php?action=get_vod_info")
    suspend fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("mac") mac: String,
        @Query("vod_id") vodId: String
    ): Response<XtreamVodInfoResponse>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("mac") mac: String
    ): Response<List<XtreamCategory>>

    /**
     * Series come back as XtreamStream, the same type used for live and VOD entries.
     */
    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("mac") mac: String
    ): Response<List<XtreamStream>>

    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("mac") mac: String,
        @Query("series_id") seriesId: String
    ): Response<XtreamSeriesInfoResponse>

    /**
     * Same request as getSeriesInfo, minus the mac query parameter.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfoNoMac(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: String
    ): Response<XtreamSeriesInfoResponse>

    /**
     * The guide comes back as a raw ResponseBody with no Gson conversion, so the caller reads and
     * parses the XML itself and must close the body.
     */
    @GET("xmltv.php")
    suspend fun getXmltv(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("mac") mac: String
    ): Response<ResponseBody>
}

/*
 * Defines each navigation destination as a singleton that holds its route pattern, where braced
 * names mark argument slots. Destinations with slots also offer createRoute, which fills those
 * slots in the same order to build a concrete route string, so the pattern and the built string
 * must change together.
 */
package com.example.youdex.navigation

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

sealed class Screen(val route: String) {
    object License : Screen("license")
    object Mac : Screen("mac")
    object Home : Screen("home")
    object Series : Screen("series")
    object Movies : Screen("movies")
    object LiveTV : Screen("live_tv")
    object Radio : Screen("radio")
    object Music : Screen("music")

    object Settings : Screen("settings")
    object ActivationNotice : Screen("activation_notice")
    object LicenseExpired : Screen("license_expired")
    object Account : Screen("account")
    object AddPlaylist : Screen("add_playlist")
    object UserManagement : Screen("user_management")
    object LoadingList : Screen("loading_list")
    object LogViewer : Screen("log_viewer")

    object DeviceCheck : Screen("device_check")
    object PlaylistInfo : Screen("playlist_info")

    /**
     * For example, createRoute(7) yields equalizer/7, which fills the sessionId slot.
     */
    object Equalizer : Screen("equalizer/{sessionId}") {
        fun createRoute(sessionId: Int) = "equalizer/$sessionId"
    }

    object AudioVisualization : Screen("audio_visualization")

    object MovieDetail : Screen("movie_detail/{movieId}") {
        fun createRoute(movieId: String) = "movie_detail/$movieId"
    }
    object SeriesDetail : Screen("series_detail/{seriesId}") {
        fun createRoute(seriesId: String) = "series_detail/$seriesId"
    }

    /**
     * These placeholders must stay in the same order as the segments built in createRoute. The
     * arguments that may be absent travel as query parameters, since a path segment can't be empty.
     */
    object Player : Screen("player/{videoUrl}/{title}/{isRadio}?contentId={contentId}&contentType={contentType}&episodeId={episodeId}&seriesId={seriesId}&season={season}&episode={episode}&forcePortrait={forcePortrait}") {
        fun createRoute(
            videoUrl: String,
            title: String = "",
            isRadio: Boolean = false,
            contentId: String? = null,
            contentType: String = "MOVIE",
            episodeId: String? = null,
            seriesId: String? = null,
            season: Int? = null,
            episode: Int? = null,
            forcePortrait: Boolean = false
        ): String {
            // Form encoding turns spaces into + and slashes into %2F, so a URL or title always
            // stays one path segment; for example, "a b/c" becomes a+b%2Fc.
            val encodedUrl = URLEncoder.encode(videoUrl, StandardCharsets.UTF_8.toString())
            val encodedTitle = URLEncoder.encode(title, StandardCharsets.UTF_8.toString())
            // A null becomes an empty string, so each query key is still written; for example,
            // season = null gives season= with nothing after it.
            val contentIdParam = contentId ?: ""
            val episodeParam = episodeId ?: ""
            val seriesParam = seriesId ?: ""
            val seasonParam = season?.toString() ?: ""
            // This is left as Int or String, and interpolation renders it the same way as
            // seasonParam.
            val episodeParamValue = episode ?: ""
            val forcePortraitParam = if (forcePortrait) "1" else "0"
            return "player/$encodedUrl/$encodedTitle/${if (isRadio) "1" else "0"}?contentId=$contentIdParam&contentType=$contentType&episodeId=$episodeParam&seriesId=$seriesParam&season=$seasonParam&episode=$episodeParamValue&forcePortrait=$forcePortraitParam"
        }
    }

    object PlaybackFormat : Screen("playback_format")
}

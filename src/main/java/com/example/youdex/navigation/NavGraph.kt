/*
 * Builds the app's navigation host and the state its screens share. Device identifiers,
 * repositories, one PlaylistViewModel and the favorites and app-mode state are created once here
 * and handed to each destination, so screens work on the same objects instead of building their
 * own. Navigation starts at the device-check destination, and every other screen is reached by
 * route through the same navController. A route-keyed effect sets the activity's screen
 * orientation each time the current destination changes.
 */
package com.example.youdex.navigation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import com.example.youdex.data.repository.ActivationNoticePreferences
import com.example.youdex.data.repository.AppModePreferences
import com.example.youdex.data.repository.ContentCacheRepository
import com.example.youdex.data.repository.MovieFavoritesRepository
import com.example.youdex.data.repository.PlaylistRepository
import com.example.youdex.data.repository.SeriesFavoritesRepository
import com.example.youdex.data.repository.WatchHistoryRepository
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import com.example.youdex.util.DeviceInfo

/**
 * Expects a context whose applicationContext is an Application. If the context is not an Activity,
 * the screens still work but the orientation is never changed.
 */
@Composable
fun NavGraph(
    navController: NavHostController,
    context: Context
) {
    // A safe cast, so any non-Activity context gives null rather than throwing, and the
    // orientation effect then does nothing.
    val activity = context as? Activity
    // Each remember block runs only on the first composition of NavGraph. Later recompositions,
    // including the one on every route change, reuse the same identifiers and repository objects.
    val macAddress = remember { DeviceInfo.getMacAddress(context) }
    val deviceKey = remember { DeviceInfo.getDeviceKey(context) }
    val playlistRepository = remember { PlaylistRepository(context) }
    // The ViewModel is scoped to the owner that is current where NavGraph is called, not to a
    // back-stack entry. Every destination below therefore gets this same instance as a parameter,
    // and the factory's initializer runs only when that owner has no PlaylistViewModel yet.
    val playlistViewModel: PlaylistViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // The explicit cast throws ClassCastException if applicationContext is not an
                // Application.
                PlaylistViewModel(context.applicationContext as Application)
            }
        }
    )
    val appModePreferences = remember { AppModePreferences(context) }
    val activationNoticePreferences = remember { ActivationNoticePreferences(context) }
    val movieFavoritesRepository = remember { MovieFavoritesRepository(context) }
    // The favorite ids are read from the repository only once, to seed this state. Passing the
    // MutableState itself lets a destination that receives it replace the value and have every
    // reader recompose, without a fresh read from the repository.
    val movieFavoriteIds = remember { mutableStateOf(movieFavoritesRepository.getFavoriteIds()) }
    val seriesFavoritesRepository = remember { SeriesFavoritesRepository(context) }
    // The series favorites work like the movie ones: a one-time read, with the state object passed
    // to both series destinations.
    val seriesFavoriteIds = remember { mutableStateOf(seriesFavoritesRepository.getFavoriteIds()) }
    val watchHistoryRepository = remember { WatchHistoryRepository(context) }
    val contentCacheRepository = remember { ContentCacheRepository(context) }
    val coroutineScope = rememberCoroutineScope()
    // Reading .value subscribes NavGraph to back-stack changes. Each navigation recomposes it with
    // a new currentRoute, which restarts the LaunchedEffect below.
    val currentBackStackEntry = navController.currentBackStackEntryAsState().value
    // This is the destination's route pattern, not the filled-in path; it is null while the back
    // stack is empty.
    val currentRoute = currentBackStackEntry?.destination?.route
    // The app mode is read once when NavGraph first composes. The state object is handed to the
    // home destination, the only one here that receives it.
    val currentAppMode = remember { mutableStateOf(appModePreferences.getAppMode()) }

    // Music and equalizer screens are shown in portrait, everything else in landscape
    LaunchedEffect(currentRoute) {
        // With no Activity there is no requestedOrientation to set, so the effect ends at once.
        if (activity == null) return@LaunchedEffect
        // Music is matched exactly, but the equalizer only by prefix, so a route pattern that
        // begins with "equalizer" and carries its sessionId argument still counts. A null route
        // gives `null == true`, which is false, so the screen falls back to landscape. The
        // player's forcePortrait argument plays no part in this check.
        val forcePortrait = currentRoute == Screen.Music.route ||
            currentRoute?.startsWith("equalizer") == true
        // Setting requestedOrientation on every route change is harmless when the value is
        // unchanged, since it only asks for the orientation already requested.
        activity.requestedOrientation = if (forcePortrait) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    // Each composable call registers one route. Its destination object is built anew each time
    // that entry composes and is then invoked with the AnimatedContentScope and the back-stack
    // entry.
    NavHost(
        navController = navController,
        startDestination = Screen.DeviceCheck.route
    ) {
        // Loading Screen (Device Check)
        composable(Screen.DeviceCheck.route) { entry ->
            with(DeviceCheckContent(macAddress, deviceKey, playlistViewModel, navController)) { Content(entry) }
        }

        // License Expired Screen
        composable(Screen.LicenseExpired.route) { entry ->
            LicenseExpiredDestination(macAddress, deviceKey, playlistViewModel, navController)(this, entry)
        }

        // Loading Screen (List)
        composable(Screen.LoadingList.route) { entry ->
            LoadingListDestination(playlistViewModel, navController)(this, entry)
        }

        // MAC Registration Screen
        composable(
            Screen.Mac.route,
            content = macScreenDestination(macAddress, deviceKey, coroutineScope, playlistViewModel, navController, context)
        )

        // Activation Notice Screen
        composable(
            Screen.ActivationNotice.route,
            content = activationNoticeDestination(activationNoticePreferences, navController, macAddress, deviceKey)
        )

        // Home Menu Screen
        composable(Screen.Home.route) { entry ->
            HomeDestination(navController, playlistViewModel, appModePreferences, currentAppMode)(this, entry)
        }

        // Live TV Screen
        composable(Screen.LiveTV.route) { entry ->
            LiveTvEntryContent(playlistViewModel, navController)(this, entry)
        }

        // Movies Screen
        composable(Screen.Movies.route) {
            // Unlike the other destinations, the movies destination gets no back-stack entry, so
            // it reads no navigation arguments here.
            MoviesDestination(playlistViewModel, navController, movieFavoritesRepository, movieFavoriteIds, context)
        }

        // Movie Detail Screen
        composable(
            route = Screen.MovieDetail.route,
            arguments = listOf(navArgument("movieId") { type = NavType.StringType })
        ) { entry ->
            MovieDetailDestination(playlistViewModel, context, navController, movieFavoritesRepository, movieFavoriteIds)(this, entry)
        }

        // Series Screen
        composable(Screen.Series.route) { entry ->
            SeriesEntryContent(playlistViewModel, navController, seriesFavoriteIds, context)(this, entry)
        }

        // Series Detail Screen
        composable(
            route = Screen.SeriesDetail.route,
            arguments = listOf(navArgument("seriesId") { type = NavType.StringType })
        ) { entry ->
            SeriesDetailRoute(entry, playlistViewModel, context, navController, seriesFavoritesRepository, seriesFavoriteIds)
        }

        // Radio Screen
        composable(Screen.Radio.route) { entry ->
            with(RadioScreenContent(playlistViewModel, navController, context)) { invoke(entry) }
        }

        // Music Screen
        composable(Screen.Music.route) { entry ->
            LocalMusicScreenRoute(navController)(this, entry)
        }

        // Equalizer Screen; the audio session id arrives via the nav argument
        composable(
            route = Screen.Equalizer.route,
            arguments = listOf(navArgument("sessionId") { type = NavType.IntType })
        ) { entry ->
            EqualizerScreenRoute(navController)(this, entry)
        }

        // Settings Screen
        composable(Screen.Settings.route) { entry ->
            SettingsDestination(navController, coroutineScope, watchHistoryRepository, context, contentCacheRepository, playlistViewModel)(this, entry)
        }

        // License Screen
        composable(Screen.License.route) { entry ->
            LicenseDestination(navController)(this, entry)
        }

        // Account Screen
        composable(Screen.Account.route) { entry ->
            AccountDestination(macAddress, deviceKey, navController, playlistViewModel)(this, entry)
        }

        // User Management Screen
        composable(Screen.UserManagement.route) { entry ->
            UserManagementDestination(navController, playlistViewModel)(this, entry)
        }

        // Playlist Info Screen
        composable(Screen.PlaylistInfo.route) { entry ->
            PlaylistInfoDestination(navController, playlistViewModel)(this, entry)
        }

        // Add Playlist Screen
        composable(Screen.AddPlaylist.route) { entry ->
            AddPlaylistDestination(navController, playlistRepository, playlistViewModel)(this, entry)
        }

        // Player Screen (Video/Radio) with episode/series navigation arguments
        composable(
            route = Screen.Player.route,
            arguments = listOf(
                navArgument("videoUrl") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType },
                navArgument("isRadio") { type = NavType.StringType },
                navArgument("contentId") { type = NavType.StringType; defaultValue = "" },
                navArgument("contentType") { type = NavType.StringType; defaultValue = "MOVIE" },
                navArgument("episodeId") { type = NavType.StringType; defaultValue = "" },
                navArgument("seriesId") { type = NavType.StringType; defaultValue = "" },
                navArgument("season") { type = NavType.StringType; defaultValue = "" },
                navArgument("episode") { type = NavType.StringType; defaultValue = "" },
                navArgument("forcePortrait") { type = NavType.StringType; defaultValue = "0" }
            )
        ) { entry ->
            // All player arguments are declared as strings, including isRadio, season, episode and
            // forcePortrait, so they reach the screen as text. The ones after isRadio are query
            // parameters with defaults, so an absent one arrives as its default.
            PlayerRouteContent(navController, playlistViewModel)(this, entry)
        }

        // Playback Format Screen
        composable(Screen.PlaybackFormat.route) { entry ->
            PlaybackFormatRouteContent(navController)(this, entry)
        }

        // Audio Visualization Screen
        composable(Screen.AudioVisualization.route) { entry ->
            AudioVisualizationRouteContent(navController, context)(this, entry)
        }

        // The log viewer has no arguments and, like every route except music and the equalizer, is
        // shown in landscape.
        composable(Screen.LogViewer.route) { entry ->
            LogViewerRouteContent(navController)(this, entry)
        }
    }
}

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

@Composable
fun NavGraph(
    navController: NavHostController,
    context: Context
) {
    val activity = context as? Activity
    // Remembered so the device identifiers are computed once per composition rather than on each
    // recomposition. They are shared by the device check, license, MAC, activation and account
    // screens.
    val macAddress = remember { DeviceInfo.getMacAddress(context) }
    val deviceKey = remember { DeviceInfo.getDeviceKey(context) }
    val playlistRepository = remember { PlaylistRepository(context) }
    // Created outside the NavHost, so this view model belongs to the enclosing
    // ViewModelStoreOwner, not to a back stack entry. Every destination gets the same instance and
    // shares its login state. The factory runs only when the store has no instance yet.
    val playlistViewModel: PlaylistViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // Built from the application context rather than the Activity, so the view model,
                // which can outlive the Activity, does not hold a reference to it.
                PlaylistViewModel(context.applicationContext as Application)
            }
        }
    )
    val appModePreferences = remember { AppModePreferences(context) }
    val activationNoticePreferences = remember { ActivationNoticePreferences(context) }
    val movieFavoritesRepository = remember { MovieFavoritesRepository(context) }
    // Favorite ids are read from the repository only once, when first composed. The same
    // MutableState goes to the list and detail screens, so a change made on one is seen by the
    // other without another read.
    val movieFavoriteIds = remember { mutableStateOf(movieFavoritesRepository.getFavoriteIds()) }
    val seriesFavoritesRepository = remember { SeriesFavoritesRepository(context) }
    // Same sharing as the movie ids. The series list gets the ids but not the repository, so only
    // the detail screen writes them through it.
    val seriesFavoriteIds = remember { mutableStateOf(seriesFavoritesRepository.getFavoriteIds()) }
    val watchHistoryRepository = remember { WatchHistoryRepository(context) }
    val contentCacheRepository = remember { ContentCacheRepository(context) }
    val coroutineScope = rememberCoroutineScope()
    // Reading the back stack entry as state makes this composable recompose on every navigation.
    // That change is what restarts the orientation effect below.
    val currentBackStackEntry = navController.currentBackStackEntryAsState().value
    // This is the destination's route pattern, with argument placeholders not filled in. That is
    // why the equalizer is matched by prefix instead of by a concrete route. It is null before the
    // graph has a current destination.
    val currentRoute = currentBackStackEntry?.destination?.route
    // The app mode is read once here, and HomeScreen receives the state holder to update it.
    val currentAppMode = remember { mutableStateOf(appModePreferences.getAppMode()) }

    // Music and equalizer screens are shown in portrait, everything else in landscape
    LaunchedEffect(currentRoute) {
        // When the context is not an Activity, the orientation is left unchanged for every route.
        if (activity == null) return@LaunchedEffect
        // A null route fails both checks, so the screen falls back to landscape.
        val forcePortrait = currentRoute == Screen.Music.route ||
            currentRoute?.startsWith("equalizer") == true
        activity.requestedOrientation = if (forcePortrait) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    // Every launch enters through the device check, which decides where to go next.
    NavHost(
        navController = navController,
        startDestination = Screen.DeviceCheck.route
    ) {
        // Loading Screen (Device Check)
        composable(Screen.DeviceCheck.route) {
            DeviceCheckScreen(macAddress = macAddress, deviceKey = deviceKey, viewModel = playlistViewModel, navController = navController)
        }

        // License Expired Screen
        composable(Screen.LicenseExpired.route) {
            LicenseExpiredScreen(
                macAddress = macAddress,
                deviceKey = deviceKey,
                viewModel = playlistViewModel,
                navController = navController
            )
        }

        // Loading Screen (List)
        composable(Screen.LoadingList.route) {
            LoadingListScreen(
                loginState = playlistViewModel.loginState,
                onRetryClick = {
                    playlistViewModel.login()
                },
                onManualLoginRequired = {
                    navController.navigate(Screen.Mac.route) {
                        // Removing the loading screen from the back stack keeps Back from
                        // returning to it after moving on.
                        popUpTo(Screen.LoadingList.route) { inclusive = true }
                    }
                },
                onNavigateNext = {
                    navController.navigate(Screen.Home.route) {
                        // Same as the manual login path: the loading screen is popped so it cannot
                        // be revisited with Back.
                        popUpTo(Screen.LoadingList.route) { inclusive = true }
                    }
                }
            )
        }

        // MAC Registration Screen
        composable(Screen.Mac.route) {
            MacScreen(
                macAddress = macAddress,
                deviceKey = deviceKey,
                coroutineScope = coroutineScope,
                context = context,
                loginState = playlistViewModel.loginState,
                onLoginTrigger = { username, password ->
                    playlistViewModel.setCredentialsAndLogin(username, password)
                },
                onLoginSuccess = {
                    navController.navigate(Screen.Account.route) {
                        // The MAC screen is removed so Back from the account screen does not
                        // return to login.
                        popUpTo(Screen.Mac.route) { inclusive = true }
                    }
                },
                onActivationNoticeAcknowledged = {
                    navController.navigate(Screen.Account.route) {
                        // Acknowledging the notice leads to the same place as a successful login,
                        // with the MAC screen also popped.
                        popUpTo(Screen.Mac.route) { inclusive = true }
                    }
                },
                onDnsClick = { },
                onOpenPlayer = { videoUrl, title, isRadio ->
                    navController.navigate(Screen.Player.createRoute(videoUrl, title, isRadio))
                }
            )
        }

        // Activation Notice Screen
        composable(Screen.ActivationNotice.route) {
            ActivationNoticeScreen(
                preferences = activationNoticePreferences,
                onContinue = {
                    // Mark the notice as shown.
                    activationNoticePreferences.setSeen()
                    navController.navigate(Screen.Home.route) {
                        // The notice is marked as shown before leaving, and its screen is popped
                        // so Back cannot reopen it.
                        popUpTo(Screen.ActivationNotice.route) { inclusive = true }
                    }
                },
                onAdminMode = {
                    navController.navigate(Screen.Account.route) {
                        // Admin mode also pops the notice but does not mark it as shown.
                        popUpTo(Screen.ActivationNotice.route) { inclusive = true }
                    }
                },
                macAddress = macAddress,
                deviceKey = deviceKey
            )
        }

        // Home Menu Screen
        composable(Screen.Home.route) {
            HomeScreen(
                navController = navController,
                viewModel = playlistViewModel,
                appModePreferences = appModePreferences,
                currentAppMode = currentAppMode
            )
        }

        // Live TV Screen
        composable(Screen.LiveTV.route) {
            LiveTvScreen(
                viewModel = playlistViewModel,
                navController = navController
            )
        }

        // Movies Screen
        composable(Screen.Movies.route) {
            MoviesScreen(
                viewModel = playlistViewModel,
                navController = navController,
                favoritesRepository = movieFavoritesRepository,
                favoriteIds = movieFavoriteIds,
                context = context
            )
        }

        // Movie Detail Screen
        composable(
            route = Screen.MovieDetail.route,
            arguments = listOf(navArgument("movieId") { type = NavType.StringType })
        ) {
            MovieDetailScreen(
                viewModel = playlistViewModel,
                context = context,
                navController = navController,
                favoritesRepository = movieFavoritesRepository,
                favoriteIds = movieFavoriteIds
            )
        }

        // Series Screen
        composable(Screen.Series.route) {
            SeriesScreen(
                viewModel = playlistViewModel,
                navController = navController,
                favoriteIds = seriesFavoriteIds,
                context = context
            )
        }

        // Series Detail Screen
        composable(
            route = Screen.SeriesDetail.route,
            arguments = listOf(navArgument("seriesId") { type = NavType.StringType })
        ) {
            SeriesDetailScreen(
                viewModel = playlistViewModel,
                context = context,
                navController = navController,
                favoritesRepository = seriesFavoritesRepository,
                favoriteIds = seriesFavoriteIds
            )
        }

        // Radio Screen
        composable(Screen.Radio.route) {
            RadioScreen(
                viewModel = playlistViewModel,
                navController = navController,
                context = context
            )
        }

        // Music Screen
        composable(Screen.Music.route) {
            MusicScreen(navController = navController)
        }

        // Equalizer Screen; the audio session id arrives via the nav argument
        composable(
            route = Screen.Equalizer.route,
            arguments = listOf(navArgument("sessionId") { type = NavType.IntType })
        ) {
            // The sessionId argument is typed as Int, so a non-integer value in the route does not
            // parse as this argument.
            EqualizerScreen(navController = navController)
        }

        // Settings Screen
        composable(Screen.Settings.route) {
            SettingsScreen(
                navController = navController,
                coroutineScope = coroutineScope,
                watchHistoryRepository = watchHistoryRepository,
                context = context,
                contentCacheRepository = contentCacheRepository,
                viewModel = playlistViewModel
            )
        }

        // License Screen
        composable(Screen.License.route) {
            LicenseScreen(
                navController = navController
            )
        }

        // Account Screen
        composable(Screen.Account.route) {
            AccountScreen(
                macAddress = macAddress,
                deviceKey = deviceKey,
                navController = navController,
                viewModel = playlistViewModel
            )
        }

        // User Management Screen
        composable(Screen.UserManagement.route) {
            UserManagementScreen(
                navController = navController,
                viewModel = playlistViewModel
            )
        }

        // Playlist Info Screen
        composable(Screen.PlaylistInfo.route) {
            PlaylistInfoScreen(
                navController = navController,
                viewModel = playlistViewModel
            )
        }

        // Add Playlist Screen
        composable(Screen.AddPlaylist.route) {
            AddPlaylistScreen(
                navController = navController,
                repository = playlistRepository,
                viewModel = playlistViewModel
            )
        }

        // Player Screen (Video/Radio) with episode/series navigation arguments
        composable(
            route = Screen.Player.route,
            arguments = listOf(
                navArgument("videoUrl") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType },
                navArgument("isRadio") { type = NavType.StringType },
                navArgument("contentId") { type = NavType.StringType },
                navArgument("contentType") { type = NavType.StringType },
                navArgument("episodeId") { type = NavType.StringType },
                navArgument("seriesId") { type = NavType.StringType },
                navArgument("season") { type = NavType.StringType },
                navArgument("episode") { type = NavType.StringType },
                navArgument("forcePortrait") { type = NavType.StringType }
            )
        ) {
            // All player arguments are declared as strings, including isRadio, season, episode and
            // forcePortrait, so they reach the screen as text. None has a default or is nullable,
            // so each must be present in the route.
            PlayerScreen(
                navController = navController,
                viewModel = playlistViewModel
            )
        }

        // Playback Format Screen
        composable(Screen.PlaybackFormat.route) {
            PlaybackFormatScreen(navController = navController)
        }

        // Audio Visualization Screen
        composable(Screen.AudioVisualization.route) {
            AudioVisualizationScreen(
                navController = navController,
                context = context
            )
        }

        composable(Screen.LogViewer.route) {
            LogViewerScreen(navController = navController)
        }
    }
}

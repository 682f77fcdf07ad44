/*
 * Builds the settings screen's callbacks and renders it. Back pops the stack, four entries
 * navigate to other routes, and the watch-history and content-cache actions launch coroutines on
 * the supplied scope. Each of the nine callbacks is stored in its own keyed replace group, always
 * in the same order, so recomposition finds each remembered lambda where it left it. The
 * content-cache refresh runs on the IO dispatcher, then switches to Main. There it reloads both
 * category lists in the view model and shows a toast that names the refresh outcome.
 */
package com.example.youdex.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.youdex.R
import com.example.youdex.data.repository.ContentCacheRepository
import com.example.youdex.data.repository.WatchHistoryRepository
import com.example.youdex.ui.screens.SettingsScreen
import com.example.youdex.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Compose "Settings" destination: back, navigation to sub-screens and watch-history / content-cache actions. */
internal class SettingsDestination(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val watchHistoryRepository: WatchHistoryRepository,
    private val context: Context,
    private val contentCacheRepository: ContentCacheRepository,
    private val viewModel: PlaylistViewModel,
) {
    @Composable
    operator fun invoke(
        animatedscope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        val composer = currentComposer
        val changed = 0
        sourceInformation(
            composer,
            "C1001@49657L32,1002@49723L52,1003@49814L263,1009@50118L261,1015@50420L251,1021@50708L53,1022@50794L55,1023@50890L59,1024@50982L382,1000@49616L1762:NavGraph.kt#r93x53",
        )
        // Tracing brackets the whole body: this start is matched by the traceEventEnd after
        // SettingsScreen, and nothing in between returns early.
        if (isTraceInProgress()) {
            traceEventStart(
                -1482847395,
                changed,
                -1,
                "com.example.youdex.navigation.NavGraph.<anonymous>.<anonymous>.<anonymous> (NavGraph.kt:1000)",
            )
        }
        // Each callback is remembered and only rebuilt when one of its captured instances changes.
        composer.startReplaceGroup(124173725)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        val backChanged = composer.changedInstance(navController)
        var onBack = composer.rememberedValue()
        // The pattern is the same in every group below: build the lambda when the slot is empty or
        // a captured instance has changed, otherwise reuse the stored one.
        if (backChanged || onBack === Composer.Empty) {
            onBack = {
                navController.popBackStack()
                Unit
            }
            composer.updateRememberedValue(onBack)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(124175857)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        val logoutChanged = composer.changedInstance(navController)
        var onLogout = composer.rememberedValue()
        if (logoutChanged || onLogout === Composer.Empty) {
            // Logout pushes the AddPlaylist route without any popUpTo, so Settings stays beneath
            // it on the back stack and back returns here.
            onLogout = { navController.navigate(Screen.AddPlaylist.route) }
            composer.updateRememberedValue(onLogout)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(124178980)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        // The three watch-history callbacks capture the same three instances, so each one is
        // rebuilt whenever any of scope, repository or context is replaced.
        val syncChanged =
            composer.changedInstance(scope) or composer.changedInstance(watchHistoryRepository) or
                composer.changedInstance(context)
        var onSyncWatchHistory = composer.rememberedValue()
        if (syncChanged || onSyncWatchHistory === Composer.Empty) {
            onSyncWatchHistory = { syncWatchHistory(scope, watchHistoryRepository, context) }
            composer.updateRememberedValue(onSyncWatchHistory)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(124188706)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        val clearChanged =
            composer.changedInstance(scope) or composer.changedInstance(watchHistoryRepository) or
                composer.changedInstance(context)
        var onClearWatchHistory = composer.rememberedValue()
        if (clearChanged || onClearWatchHistory === Composer.Empty) {
            onClearWatchHistory = { clearWatchHistory(scope, watchHistoryRepository, context) }
            composer.updateRememberedValue(onClearWatchHistory)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(124198360)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        val refreshChanged =
            composer.changedInstance(scope) or composer.changedInstance(watchHistoryRepository) or
                composer.changedInstance(context)
        var onRefreshWatchHistory = composer.rememberedValue()
        if (refreshChanged || onRefreshWatchHistory === Composer.Empty) {
            onRefreshWatchHistory = { refreshWatchHistory(scope, watchHistoryRepository, context) }
            composer.updateRememberedValue(onRefreshWatchHistory)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(124207378)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        val credentialsChanged = composer.changedInstance(navController)
        var onManageLoginCredentials = composer.rememberedValue()
        if (credentialsChanged || onManageLoginCredentials === Composer.Empty) {
            // The login-credentials entry opens the PlaylistInfo route; like the other navigation
            // entries, it only tracks the controller.
            onManageLoginCredentials = { navController.navigate(Screen.PlaylistInfo.route) }
            composer.updateRememberedValue(onManageLoginCredentials)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(124210132)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        val formatChanged = composer.changedInstance(navController)
        var onManagePlaybackFormat = composer.rememberedValue()
        if (formatChanged || onManagePlaybackFormat === Composer.Empty) {
            onManagePlaybackFormat = { navController.navigate(Screen.PlaybackFormat.route) }
            composer.updateRememberedValue(onManagePlaybackFormat)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(124213208)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        val visualizationChanged = composer.changedInstance(navController)
        var onAudioVisualization = composer.rememberedValue()
        if (visualizationChanged || onAudioVisualization === Composer.Empty) {
            onAudioVisualization = { navController.navigate(Screen.AudioVisualization.route) }
            composer.updateRememberedValue(onAudioVisualization)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(124216475)
        sourceInformation(composer, "CC(remember):NavGraph.kt#9igjgp")
        // Four instances are tracked because the cache refresh also uses the view model to reload
        // lists and the context to resolve the toast strings.
        val categoriesChanged =
            composer.changedInstance(scope) or composer.changedInstance(contentCacheRepository) or
                composer.changedInstance(viewModel) or composer.changedInstance(context)
        var onRefreshCategories = composer.rememberedValue()
        if (categoriesChanged || onRefreshCategories === Composer.Empty) {
            onRefreshCategories = { refreshContentCache(scope, contentCacheRepository, viewModel, context) }
            composer.updateRememberedValue(onRefreshCategories)
        }
        composer.endReplaceGroup()

        // Every cast holds because each group's slot is only ever written with the zero-argument
        // lambda built in that group.
        SettingsScreen(
            onBack = onBack as () -> Unit,
            onLogout = onLogout as () -> Unit,
            onSyncWatchHistory = onSyncWatchHistory as () -> Unit,
            onClearWatchHistory = onClearWatchHistory as () -> Unit,
            onRefreshWatchHistory = onRefreshWatchHistory as () -> Unit,
            onManageLoginCredentials = onManageLoginCredentials as () -> Unit,
            onManagePlaybackFormat = onManagePlaybackFormat as () -> Unit,
            onAudioVisualization = onAudioVisualization as () -> Unit,
            onRefreshCategories = onRefreshCategories as () -> Unit,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    private fun syncWatchHistory(
        scope: CoroutineScope,
        watchHistoryRepository: WatchHistoryRepository,
        context: Context,
    ) {
        // The coroutine is launched and not awaited, so the click returns at once; repeated taps
        // start overlapping launches, and failures go to the scope's handler. There is no remote
        // history service: syncing re-reads the stored history, like the refresh below.
        scope.launch { watchHistoryRepository.fetchWatchHistory() }
    }

    private fun clearWatchHistory(
        scope: CoroutineScope,
        watchHistoryRepository: WatchHistoryRepository,
        context: Context,
    ) {
        // Clearing is also fire-and-forget: the tap returns before the repository finishes, and
        // nothing here reports success or failure to the user.
        scope.launch { watchHistoryRepository.clearHistory() }
    }

    private fun refreshWatchHistory(
        scope: CoroutineScope,
        watchHistoryRepository: WatchHistoryRepository,
        context: Context,
    ) {
        // This is the same repository call as syncWatchHistory, so the refresh and sync entries
        // have the same effect.
        scope.launch { watchHistoryRepository.fetchWatchHistory() }
    }

    private fun refreshContentCache(
        scope: CoroutineScope,
        contentCacheRepository: ContentCacheRepository,
        viewModel: PlaylistViewModel,
        context: Context,
    ) {
        // forceRefresh runs on Dispatchers.IO, off the main thread. The view-model reloads and the
        // Toast run only after switching to Main, since Toast.makeText needs a thread with a
        // Looper.
        scope.launch(Dispatchers.IO) {
            val result = contentCacheRepository.forceRefresh()
            withContext(Dispatchers.Main) {
                // Both category lists are reloaded for every result, failures included, before the
                // message is chosen.
                viewModel.loadItemsWithCategory()
                viewModel.loadLiveChannelsWithCategory()
                // This when is used as an expression with no else branch, so it compiles only
                // while these four subtypes cover RefreshResult. Adding a result type means adding
                // a string branch here.
                val msg =
                    when (result) {
                        is ContentCacheRepository.RefreshResult.Success ->
                            context.getString(R.string.settings_categories_refresh_success)
                        is ContentCacheRepository.RefreshResult.ServerUnreachable ->
                            context.getString(R.string.settings_categories_refresh_failed_server)
                        is ContentCacheRepository.RefreshResult.NoCredentials ->
                            context.getString(R.string.settings_categories_refresh_failed_credentials)
                        is ContentCacheRepository.RefreshResult.Error ->
                            context.getString(R.string.settings_categories_refresh_failed_generic)
                    }
                // Exactly one long toast is shown per refresh, whether it succeeded or failed.
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        }
    }
}

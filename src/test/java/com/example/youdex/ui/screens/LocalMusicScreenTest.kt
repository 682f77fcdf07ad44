package com.example.youdex.ui.screens

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.contentValuesOf
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.data.repository.MusicPreferencesRepository
import com.example.youdex.ui.service.MusicPlaybackService
import com.example.youdex.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalMusicScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun listsTheDevicesMusicPlaysOneThroughTheServiceAndMarksAFavourite() {
        // Robolectric does not grant runtime permissions by default, so the audio-read permission
        // is granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        // _ID 7 becomes the media id checked after the click; DURATION 2000 ms is what the
        // favourites line shows as 0:02.
        app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, contentValuesOf(
            Media._ID to 7L, Media.TITLE to "Canção Azul", Media.ARTIST to "Banda", Media.ALBUM to "Disco",
            Media.ALBUM_ID to 3L, Media.DURATION to 2000L, Media.DATA to "/sdcard/Music/azul.mp4", Media.IS_MUSIC to 1
        ))
        // The controller binds the service; Robolectric hands it this in-process instance.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, MusicPlaybackService::class.java.name)
        // Created but not bound by Robolectric; the onBind call below supplies the binder that
        // binding will hand out.
        val service = Robolectric.buildService(MusicPlaybackService::class.java, intent).create().get()
        // Any bindService for this component now returns this instance's binder, so the screen's
        // controller connects to the very service whose sessions are inspected below.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicPlaybackService::class.java), service.onBind(intent))

        compose.setContent { LocalMusicScreen({}, {}, {}, {}, {}) }
        // single() fails if the service holds no session or more than one.
        val session = service.sessions.single()
        // Waits for both the controller connection and the provider query before clicking, since
        // either can finish last.
        waitUntil { session.connectedControllers.isNotEmpty() && compose.onAllNodesWithText("Canção Azul").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Canção Azul").performClick()
        waitUntil { session.player.isPlaying }
        // The media id is the MediaStore _ID as a string.
        assertTrue(session.player.currentMediaItem?.mediaId == "7")
        compose.onNodeWithContentDescription("Pausar").assertExists()

        compose.onNodeWithContentDescription("Favoritar").performClick()
        // A fresh repository on the same storage shows the favourite was saved, not only held in
        // UI state.
        assertTrue(MusicPreferencesRepository(app).isFavorite(7L))
        compose.onNodeWithText("Favoritas").performClick()
        // Artist, a bullet, then 2000 ms formatted as minutes and two-digit seconds.
        compose.onNodeWithText("Banda • 0:02").assertExists()
    }
}

/** MediaStore's audio table for the test: rows inserted, every query answers them all, files are the stub clip. */
class MediaStoreStandIn : ContentProvider() {
    /**
     * Filled only by insert; nothing ever removes rows.
     */
    private val rows = mutableListOf<ContentValues>()
    override fun onCreate() = true
    /**
     * Needs non-null values with _ID set; returns the given URI with that id appended, e.g. the
     * audio URI plus /7, and keeps the row.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, values!!.getAsLong(Media._ID)).also { rows += values }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row.get(it) }) } }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File("stubs/server/clip.mp4"), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "audio/mp4"
    /**
     * Updates and deletes change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

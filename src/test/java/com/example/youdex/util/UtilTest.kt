package com.example.youdex.util

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.example.youdex.api.ApiClient
import com.example.youdex.api.YouDexApiService
import com.example.youdex.data.model.Playlist
import com.example.youdex.data.model.PlaylistType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DeviceServer
import stubs.XtreamPanelServer

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    @Test
    fun getPhpUrlBecomesXtreamPlaylistThatLogsIn() = runBlocking<Unit> {
        val server = XtreamPanelServer().start()
        try {
            val base = server.baseUrl
            val m3u = Playlist(name = "Lista", url = "$base/get.php?username=user&password=pass&type=m3u_plus", type = PlaylistType.M3U)
            val xtream = PlaylistDetector.detectAndConvert(m3u)
            // The query-string credentials move into username and password, the URL is cut back to
            // the panel base and the type becomes XTREAM, while the name is kept.
            assertEquals(m3u.copy(url = base, username = "user", password = "pass", type = PlaylistType.XTREAM), xtream)
            val plain = Playlist(name = "Lista", url = "$base/playlist/user/pass.m3u", type = PlaylistType.M3U)
            // A playlist path without get.php and its query is returned unchanged.
            assertEquals(plain, PlaylistDetector.detectAndConvert(plain))

            // The address may come without scheme and with a trailing slash.
            val (message, info) = XtreamTest.testConnection(base.removePrefix("http://") + "/", xtream.username!!, xtream.password!!).getOrThrow()
            assertEquals("Conexão bem-sucedida! Status: Active" to "user", message to info.username)
            assertEquals(2, info.max_connections)
            // Wrong credentials must come back as a failed Result carrying this message rather
            // than as a thrown exception.
            assertEquals("Credenciais inválidas ou conta inativa", XtreamTest.testConnection(base, "user", "wrong").exceptionOrNull()?.message)
        } finally {
            server.stop()
        }
    }

    @Test
    fun deviceLicenceIsExpiredAndNeverActivatedLocally() = runBlocking<Unit> {
        val context: Context = ApplicationProvider.getApplicationContext()
        // Robolectric leaves ANDROID_ID unset; a device always has one.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val key = DeviceInfo.getDeviceKey(context)
        // With ANDROID_ID fixed above, the device key is expected to come out the same on every
        // run.
        assertEquals("950674", key)
        val mac = DeviceInfo.getMacAddress(context)
        // The MAC must be six uppercase hex pairs joined by colons; the message shows the actual
        // value on failure.
        assertTrue(mac, mac.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        val server = DeviceServer().start()
        val status = try {
            ApiClient.create(server.baseUrl).create(YouDexApiService::class.java).getDeviceStatus(mac, key)
        } finally {
            server.stop()
        }
        assertEquals("expired", status.license.status)
        assertNull(status.playlist)

        val licence = LicenseManager(context)
        // A blank key is refused, and afterwards the device counts as neither licensed nor holding
        // a saved licence.
        assertFalse(licence.activateLicense(context, "  "))
        assertFalse(licence.isDeviceLicensed(context))
        assertFalse(licence.hasSavedLicense())
    }
}

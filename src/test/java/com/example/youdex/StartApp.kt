package com.example.youdex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import com.example.youdex.util.AppConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DeviceServer
import stubs.XtreamPanelServer
import java.io.File

/**
 * The README's start (not a test; run it with `mvn -q test -Dtest=StartApp`): MainActivity under
 * Robolectric, this machine's Android host, with the stubs/ servers running and the device server
 * setting pointed at the stand-in. It walks nothing itself: it lets the first screens settle and
 * writes what shows to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {
    @Test
    fun start() {
        val panel = XtreamPanelServer().start()
        val device = DeviceServer().start()
        AppConfig.BACKEND_BASE_URL = device.baseUrl
        // A device has an ANDROID_ID, from which the app derives the device key; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4068")
        println("Xtream panel: ${panel.baseUrl} (user / pass), device server: ${device.baseUrl}")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val settleUntil = System.currentTimeMillis() + 5_000
            waitUntil { System.currentTimeMillis() > settleUntil }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
        } finally {
            panel.stop()
            device.stop()
        }
    }
}

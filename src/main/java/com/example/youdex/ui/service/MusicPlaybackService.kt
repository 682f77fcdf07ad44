/*
 * Hosts a single ExoPlayer behind a Media3 media session so playback can continue in a foreground
 * service. onCreate builds the player, wraps it in the session, sets the notification provider and
 * then enters the foreground. onDestroy tears these down in reverse order. The player's current
 * audio session ID is published through the companion object; other code can read it, but only
 * this class can change it.
 */
package com.example.youdex.ui.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.example.youdex.MainActivity
import com.example.youdex.R

class MusicPlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    private var player: ExoPlayer? = null
    /**
     * The same ID is passed to startForeground in startForegroundWithNotification.
     */
    private val notificationId = 1001
    /**
     * Used both to check for and create the channel and to build the notification, so the two must
     * match.
     */
    private val channelId = "music_playback"

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build().apply {
            // Ensure we always have the current effective audio session ID available
            latestAudioSessionId = this.audioSessionId
            addListener(object : Player.Listener {
                override fun onAudioSessionIdChanged(audioSessionId: Int) {
                    latestAudioSessionId = audioSessionId
                }
            })
        }

        // Intent to open the app when tapping the notification
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already on top of its task, it is reused instead of starting a
            // second copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Android 12 and later require a mutability flag; immutable suits this intent because no
        // extras are filled in later.
        val contentPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // The non-null assertion holds because player was assigned just above.
        mediaSession = MediaSession.Builder(this, player!!)
            .setSessionActivity(contentPendingIntent)
            .build()

        // Provide media notifications for the session
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build()
        )

        // This runs during onCreate, so the service is in the foreground before any playback
        // command arrives.
        startForegroundWithNotification(contentPendingIntent)
    }

    /**
     * Every controller gets the same session; this returns null once onDestroy has run.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    override fun onDestroy() {
        // The session is released before the player because the session wraps it.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        mediaSession?.release()
        player?.release()
        // Clear latest session id when stopping
        latestAudioSessionId = 0
        mediaSession = null
        player = null
        super.onDestroy()
    }

    private fun startForegroundWithNotification(contentPendingIntent: PendingIntent) {
        // Create channel if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            // The channel is created only on first use, so later starts keep any changes the user
            // made to it.
            if (manager.getNotificationChannel(channelId) == null) {
                val channel = NotificationChannel(
                    channelId,
                    "Reprodução de música",
                    NotificationManager.IMPORTANCE_LOW
                )
                manager.createNotificationChannel(channel)
            }
        }

        // Build a foreground notification for audio playback
        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("YouDex")
            .setContentText("Reproduzindo música")
            .setContentIntent(contentPendingIntent)
            .setOngoing(true)
            .build()

        // The media playback type matches this service's audio role.
        ServiceCompat.startForeground(
            this,
            notificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
    }

    companion object {
        /**
         * Volatile because the service writes this value while other components may read it from
         * other threads.
         */
        @Volatile
        var latestAudioSessionId: Int = 0
            private set
    }
}

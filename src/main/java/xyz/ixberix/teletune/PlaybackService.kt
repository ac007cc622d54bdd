/*
 * Runs the media playback service that exposes the player's mediaLibrarySession to controllers and
 * shows the playback notification. onCreate creates the notification channel, then a provider
 * bound to that channel ID, then adds the session. onStartCommand and onGetSession add the session
 * again only if it is absent, and onDestroy removes it. A volatile flag records whether an
 * instance sits between onCreate and onDestroy.
 */
package xyz.ixberix.teletune

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import xyz.ixberix.teletune.player.AudioPlayerHolder

class PlaybackService : MediaLibraryService() {

    companion object {
        const val CHANNEL_ID = "teletune_playback_channel"
        const val NOTIFICATION_ID = 1001

        /**
         * Volatile so isRunning sees the latest value from any thread.
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        // Created before the provider is set so the channel named by CHANNEL_ID exists when the
        // first notification is posted.
        createNotificationChannel()

        val provider = DefaultMediaNotificationProvider.Builder(this)
            .setNotificationId(NOTIFICATION_ID)
            .setChannelId(CHANNEL_ID)
            .setChannelName(R.string.playback_notification_channel_name)
            .build()
        setMediaNotificationProvider(provider)

        val audioPlayer = AudioPlayerHolder.getOrCreate(this)
        addSession(audioPlayer.mediaLibrarySession)
    }

    private fun createNotificationChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.playback_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.playback_notification_channel_desc)
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val player = AudioPlayerHolder.getOrCreate(this)
        // Ensure the session is registered
        if (player.mediaLibrarySession !in sessions) {
            addSession(player.mediaLibrarySession)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetSession(
        controllerInfo: MediaSession.ControllerInfo
    ): MediaLibraryService.MediaLibrarySession {
        val session = AudioPlayerHolder.getOrCreate(this).mediaLibrarySession
        // Ensure the session is registered
        if (session !in sessions) addSession(session)
        return session
    }

    override fun onDestroy() {
        // Reads instance instead of calling getOrCreate, so no player is built just to be removed;
        // when it is null nothing is removed.
        AudioPlayerHolder.instance?.mediaLibrarySession?.let { removeSession(it) }
        running = false
        super.onDestroy()
    }
}

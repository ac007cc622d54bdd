/*
 * A home-screen widget that draws the track title, artist, a play/pause icon, a 0..1000 progress
 * bar and artwork into RemoteViews. Its buttons send explicit broadcasts back to this provider,
 * and onReceive turns them into calls on the shared AudioPlayer. updateAllWidgets is the main
 * redraw path: it works out progress, saves the state to SharedPreferences, redraws every placed
 * instance, then forwards to the mini and vinyl providers. The saved track is read back by
 * onUpdate and by the play/pause handler when the player has no current track, so the widget can
 * still show something after the player has lost its state.
 */
package xyz.ixberix.teletune.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import xyz.ixberix.teletune.MainActivity
import xyz.ixberix.teletune.R
import xyz.ixberix.teletune.data.offlineStoreRoot
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.isPrivateOfflineCopy
import xyz.ixberix.teletune.player.AudioPlayer
import xyz.ixberix.teletune.player.AudioPlayerHolder

/**
 * Home-screen widget provider for TeleTune.
 *
 * Supports:
 * - Play / Pause / Next / Previous actions via broadcast Intents
 * - Album artwork loading
 * - Click-to-open main app
 *
 * The widget is updated by [TeleTuneWidgetProvider.updateAllWidgets].
 */
class TeleTuneWidgetProvider : AppWidgetProvider() {

    /**
     * Everything here is static, so services and other providers can redraw widgets or read the
     * saved state without a provider instance.
     */
    companion object {
        // Broadcast actions
        const val ACTION_PREVIOUS   = "xyz.ixberix.teletune.widget.ACTION_PREVIOUS"
        const val ACTION_PLAY_PAUSE = "xyz.ixberix.teletune.widget.ACTION_PLAY_PAUSE"
        const val ACTION_NEXT       = "xyz.ixberix.teletune.widget.ACTION_NEXT"
        /**
         * Carries its state in the extras below; if no title extra is present, no track is built
         * and the widget shows its no-track text.
         */
        const val ACTION_UPDATE_STATE = "xyz.ixberix.teletune.widget.ACTION_UPDATE_STATE"

        // Intent extras
        const val EXTRA_TITLE     = "extra_title"
        const val EXTRA_ARTIST    = "extra_artist"
        const val EXTRA_IS_PLAYING = "extra_is_playing"
        const val EXTRA_ARTWORK_URL = "extra_artwork_url"
        const val EXTRA_LOCAL_ID = "extra_local_id"
        const val EXTRA_PATH     = "extra_path"

        /**
         * These keys are shared by saveLastKnownState and getLastKnownTrack, so renaming one makes
         * previously stored values unreadable.
         */
        private const val PREFS_NAME = "teletune_widget_prefs"
        private const val KEY_LAST_TITLE = "last_title"
        private const val KEY_LAST_ARTIST = "last_artist"
        private const val KEY_LAST_ALBUM = "last_album"
        private const val KEY_LAST_ARTWORK = "last_artwork"
        private const val KEY_LAST_LOCAL_ID = "last_local_id"
        private const val KEY_LAST_PATH = "last_path"
        private const val KEY_LAST_TG_MSG_ID = "last_tg_msg_id"
        private const val KEY_LAST_DURATION = "last_duration"
        private const val KEY_LAST_FILE_SIZE = "last_file_size"
        private const val KEY_LAST_MIME = "last_mime"
        private const val KEY_LAST_PLAYING = "last_playing"
        private const val KEY_LAST_PROGRESS = "last_progress"

        /**
         * Calculates widget progress (0..1000) from player state, falling back
         * to the last saved progress.
         */
        fun calculateProgress(player: AudioPlayer?, track: Track?, context: Context): Int {
            // With a null player the method goes straight to the saved progress.
            if (player != null) {
                val posMs = player.positionMs.value
                // The player's duration is preferred; if it is not positive, the track's whole
                // seconds are scaled to milliseconds, e.g. 180 s becomes 180000 ms.
                val durMs = if (player.durationMs.value > 0) {
                    player.durationMs.value
                } else {
                    (track?.durationSeconds ?: 0L) * 1000L
                }

                // When neither source gives a positive duration, the code falls through to the
                // saved value instead of dividing by zero.
                if (durMs > 0) {
                    // Worked example: 45000 ms of 180000 ms gives 0.25 * 1000 = 250; a position
                    // past the end is clamped to 1000.
                    return (posMs.toDouble() / durMs.toDouble() * 1000).toInt().coerceIn(0, 1000)
                }
            }
            // Returns 0 if no progress has been saved yet.
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_LAST_PROGRESS, 0)
        }

        /**
         * Updates all placed widgets with the current player state.
         * Also updates mini and vinyl widgets.
         */
        fun updateAllWidgets(
            context: Context,
            track: Track?,
            isPlaying: Boolean,
            progressOverride: Int? = null
        ) {
            val player = AudioPlayerHolder.getOrCreate(context)
            // An explicit override skips the calculation entirely, but it is still saved as the
            // last progress.
            val progress = progressOverride ?: calculateProgress(player, track, context)

            // Save state as the last known playing state
            saveLastKnownState(context, track, isPlaying, progress)

            // State is saved before this check, so a missing manager still records state but
            // redraws nothing, not even the mini and vinyl widgets.
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(
                ComponentName(context, TeleTuneWidgetProvider::class.java)
            ) ?: intArrayOf()
            for (id in ids) {
                updateWidget(context, manager, id, track, isPlaying, progress)
            }

            // Update mini and vinyl widgets
            TeleTuneMiniWidgetProvider.updateAllMiniWidgets(context, track, isPlaying, progress)
            // The vinyl widgets are not passed a progress value.
            TeleTuneVinylWidgetProvider.updateAllVinylWidgets(context, track, isPlaying)
        }

        /**
         * Builds fresh RemoteViews from the layout, so every view state is set again on each call.
         * The method itself never calls updateAppWidget, so the views reach the screen only
         * through the artwork loader at the end.
         */
        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            track: Track?,
            isPlaying: Boolean,
            progress: Int = 0
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_teletune)

            // Text content
            views.setTextViewText(
                R.id.widget_track_title,
                track?.title ?: context.getString(R.string.widget_no_track)
            )
            // A null track or a null artist falls back to string resources rather than leaving the
            // text empty.
            views.setTextViewText(
                R.id.widget_track_artist,
                track?.artist ?: context.getString(R.string.widget_default_artist)
            )

            // Play/Pause button icon
            views.setImageViewResource(
                R.id.widget_btn_play_pause,
                if (isPlaying) R.drawable.ic_widget_pause else R.drawable.ic_widget_play
            )

            // Progress bar
            views.setProgressBar(R.id.widget_progress, 1000, progress, false)

            // Click intent: open/bring up main activity
            val openIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from outside an activity context, and
                // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new
                // copy.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request codes 0 to 3 are distinct across the four PendingIntents, so
            // FLAG_UPDATE_CURRENT never overwrites one button's intent with another's.
            val openPi = PendingIntent.getActivity(
                context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Tapping either the root or the album area opens the app.
            views.setOnClickPendingIntent(R.id.widget_root, openPi)
            views.setOnClickPendingIntent(R.id.widget_album_container, openPi)

            // Previous button
            val prevIntent = Intent(context, TeleTuneWidgetProvider::class.java).apply {
                // The intent is explicit to this class, so the press arrives in onReceive below.
                action = ACTION_PREVIOUS
            }
            views.setOnClickPendingIntent(
                R.id.widget_btn_prev,
                PendingIntent.getBroadcast(
                    context, 1, prevIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // Play/Pause button
            val ppIntent = Intent(context, TeleTuneWidgetProvider::class.java).apply {
                action = ACTION_PLAY_PAUSE
            }
            views.setOnClickPendingIntent(
                R.id.widget_btn_play_pause,
                PendingIntent.getBroadcast(
                    context, 2, ppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // Next button
            val nextIntent = Intent(context, TeleTuneWidgetProvider::class.java).apply {
                action = ACTION_NEXT
            }
            views.setOnClickPendingIntent(
                R.id.widget_btn_next,
                PendingIntent.getBroadcast(
                    context, 3, nextIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // Placeholder for album art, then artwork loading
            views.setImageViewResource(R.id.widget_album_art, R.drawable.ic_widget_album_placeholder)
            // The placeholder is set first, so it stays visible if there is no artwork URL or the
            // artwork cannot be shown.
            WidgetArtworkLoader.updateWithArtwork(
                context,
                appWidgetManager,
                appWidgetId,
                views,
                R.id.widget_album_art,
                track?.artworkUrl
            )
        }

        /**
         * With a null track, only the playing flag and progress are written; the previous track
         * keys remain, so getLastKnownTrack still returns the older track.
         */
        internal fun saveLastKnownState(context: Context, track: Track?, isPlaying: Boolean, progress: Int = 0) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            if (track != null) {
                prefs.putString(KEY_LAST_LOCAL_ID, track.localId)
                prefs.putString(KEY_LAST_TITLE, track.title)
                prefs.putString(KEY_LAST_ARTIST, track.artist)
                prefs.putString(KEY_LAST_ALBUM, track.album)
                prefs.putString(KEY_LAST_ARTWORK, track.artworkUrl)
                prefs.putString(KEY_LAST_PATH, track.retainedPath)
                // Null Longs are stored as 0, so on reading, 0 cannot be told apart from
                // "unknown".
                prefs.putLong(KEY_LAST_TG_MSG_ID, track.telegramMessageId ?: 0L)
                prefs.putLong(KEY_LAST_DURATION, track.durationSeconds ?: 0L)
                prefs.putLong(KEY_LAST_FILE_SIZE, track.fileSizeBytes ?: 0L)
                prefs.putString(KEY_LAST_MIME, track.mimeType)
            }
            prefs.putBoolean(KEY_LAST_PLAYING, isPlaying)
            prefs.putInt(KEY_LAST_PROGRESS, progress)
            // apply writes in the background; a read straight after this normally sees the
            // in-memory values.
            prefs.apply()
        }

        internal fun getLastKnownTrack(context: Context): Track? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The title marks whether any track was saved; without it no Track is rebuilt.
            val title = prefs.getString(KEY_LAST_TITLE, null) ?: return null
            val artist = prefs.getString(KEY_LAST_ARTIST, null)
            val album = prefs.getString(KEY_LAST_ALBUM, null)
            val artworkUrl = prefs.getString(KEY_LAST_ARTWORK, null)
            // A fixed fallback id is used when no local id was saved.
            val localId = prefs.getString(KEY_LAST_LOCAL_ID, "cached_widget_track") ?: "cached_widget_track"
            val path = prefs.getString(KEY_LAST_PATH, null)
            val msgId = prefs.getLong(KEY_LAST_TG_MSG_ID, 0L)
            val duration = prefs.getLong(KEY_LAST_DURATION, 0L)
            val fileSize = prefs.getLong(KEY_LAST_FILE_SIZE, 0L)
            val mime = prefs.getString(KEY_LAST_MIME, null)

            val isContentUri = path?.startsWith("content://") == true
            val isPrivate = isContentUri || isPrivateOfflineCopy(
                true,
                path,
                offlineStoreRoot(context)
            )

            // The saved duration is passed through even when it is 0, but a file size of 0 becomes
            // null.
            return Track(
                localId = localId,
                provider = if (path?.startsWith("content://") == true) "local" else "telegram",
                title = title,
                artist = artist,
                durationSeconds = duration,
                mimeType = mime,
                retainedPath = path,
                availableOffline = isPrivate,
                telegramMessageId = msgId,
                artworkUrl = artworkUrl,
                album = album,
                fileSizeBytes = if (fileSize > 0L) fileSize else null
            )
        }

        internal fun getLastKnownIsPlaying(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Defaults to not playing when nothing was saved.
            return prefs.getBoolean(KEY_LAST_PLAYING, false)
        }
    }

    /**
     * Called by the system for the given ids only. Unlike updateAllWidgets, it saves no state and
     * does not touch the mini or vinyl widgets.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val player = AudioPlayerHolder.getOrCreate(context)
        // The track falls back to the saved one, but the playing flag and progress always come
        // from the live player.
        val track = player.currentTrack.value ?: getLastKnownTrack(context)
        val isPlaying = player.isPlaying.value
        val progress = calculateProgress(player, track, context)

        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id, track, isPlaying, progress)
        }
    }

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        // The base class still dispatches the standard widget broadcasts, such as onUpdate, before
        // the custom actions are matched.
        super.onReceive(context, intent)
        val player = AudioPlayerHolder.getOrCreate(context)

        when (intent.action) {
            // Previous and next trigger no redraw here, unlike play/pause.
            ACTION_PREVIOUS -> player.previous()
            ACTION_PLAY_PAUSE -> {
                player.togglePlayPause()
                // State is read right after the toggle, so the icon shows whatever the player
                // reports at that moment.
                val track = player.currentTrack.value ?: getLastKnownTrack(context)
                val isPlaying = player.isPlaying.value
                updateAllWidgets(context, track, isPlaying)
            }
            ACTION_NEXT -> player.next()
            ACTION_UPDATE_STATE -> {
                // State passed in with the broadcast
                val title = intent.getStringExtra(EXTRA_TITLE)
                val artist = intent.getStringExtra(EXTRA_ARTIST)
                val isPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, false)
                val artworkUrl = intent.getStringExtra(EXTRA_ARTWORK_URL)
                // A missing local id becomes an empty string.
                val localId = intent.getStringExtra(EXTRA_LOCAL_ID) ?: ""
                val path = intent.getStringExtra(EXTRA_PATH)

                val isContentUri = path?.startsWith("content://") == true
                val isPrivate = isContentUri || isPrivateOfflineCopy(
                    true,
                    path,
                    offlineStoreRoot(context)
                )

                // Duration and message id are fixed at 0, so progress for this track can only come
                // from the player's own duration or from the saved value.
                val updatedTrack = if (title != null) {
                    Track(
                        localId = localId,
                        provider = if (path?.startsWith("content://") == true) "local" else "telegram",
                        title = title,
                        artist = artist,
                        durationSeconds = 0L,
                        artworkUrl = artworkUrl,
                        availableOffline = isPrivate,
                        retainedPath = path,
                        telegramMessageId = 0L
                    )
                } else null

                // Update widgets with the received state
                updateAllWidgets(context, updatedTrack, isPlaying)
            }
        }
    }
}

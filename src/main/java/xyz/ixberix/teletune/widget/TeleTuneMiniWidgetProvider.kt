/*
 * Draws the small player widget from the shared audio player's state and turns its button taps
 * back into player commands. onUpdate from the system, tap broadcasts handled in onReceive, and
 * calls to updateAllMiniWidgets from elsewhere all lead to updateWidget. That method rebuilds one
 * widget's RemoteViews and hands them, with the manager, to WidgetArtworkLoader. It never calls
 * updateAppWidget itself.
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
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.player.AudioPlayerHolder

class TeleTuneMiniWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val audioPlayer = AudioPlayerHolder.getOrCreate(context)
        // The player's current track wins, and the last known track from TeleTuneWidgetProvider is
        // only a fallback. When both are null, the text shows the no-track strings.
        val track = audioPlayer.currentTrack.value ?: TeleTuneWidgetProvider.getLastKnownTrack(context)
        val isPlaying = audioPlayer.isPlaying.value
        // Progress is worked out once and shared by every id in this batch. updateWidget reads it
        // against a maximum of 1000.
        val progress = TeleTuneWidgetProvider.calculateProgress(audioPlayer, track, context)
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId, track, isPlaying, progress)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive runs first so that standard widget broadcasts, such as an update
        // request, still reach onUpdate. The custom actions are matched only after that.
        super.onReceive(context, intent)
        val audioPlayer = AudioPlayerHolder.getOrCreate(context)

        when (intent.action) {
            ACTION_PLAY_PAUSE -> {
                // The toggle runs before isPlaying is read, so the redraw below shows the state
                // after the tap. The refresh goes through TeleTuneWidgetProvider.updateAllWidgets,
                // not just this provider.
                audioPlayer.togglePlayPause()
                val track = audioPlayer.currentTrack.value ?: TeleTuneWidgetProvider.getLastKnownTrack(context)
                val isPlaying = audioPlayer.isPlaying.value
                TeleTuneWidgetProvider.updateAllWidgets(context, track, isPlaying)
            }

            ACTION_NEXT -> {
                audioPlayer.next()
            }

            ACTION_PREVIOUS -> {
                audioPlayer.previous()
            }
        }
    }

    companion object {
        /**
         * These strings differ from the vinyl widget's actions only in the mini segment, which
         * keeps each provider's taps apart.
         */
        const val ACTION_PLAY_PAUSE = "xyz.ixberix.teletune.widget.mini.ACTION_PLAY_PAUSE"
        const val ACTION_NEXT = "xyz.ixberix.teletune.widget.mini.ACTION_NEXT"
        const val ACTION_PREVIOUS = "xyz.ixberix.teletune.widget.mini.ACTION_PREVIOUS"

        /**
         * progress defaults to 0, which draws an empty bar; 500 would fill half, since the bar's
         * maximum is 1000. A missing manager, a null id array or no placed widgets all end the
         * call without work.
         */
        fun updateAllMiniWidgets(context: Context, track: Track?, isPlaying: Boolean, progress: Int = 0) {
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            val componentName = ComponentName(context, TeleTuneMiniWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName) ?: return
            if (appWidgetIds.isEmpty()) return
            appWidgetIds.forEach { appWidgetId ->
                updateWidget(context, appWidgetManager, appWidgetId, track, isPlaying, progress)
            }
        }

        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            track: Track?,
            isPlaying: Boolean,
            progress: Int
        ) {
            // A fresh RemoteViews is built on every call, so text, icon, progress, click targets
            // and art are all set again here.
            val views = RemoteViews(context.packageName, R.layout.widget_teletune_mini)

            // -- Testo
            val title = track?.title ?: context.getString(R.string.widget_no_track)
            // A null track, or a null title or artist on it, shows the default strings instead.
            val artist = track?.artist ?: context.getString(R.string.widget_default_artist)
            views.setTextViewText(R.id.widget_mini_track_title, title)
            views.setTextViewText(R.id.widget_mini_track_artist, artist)

            // -- Play/Pause icon
            val iconRes = if (isPlaying) R.drawable.ic_widget_pause else R.drawable.ic_widget_play
            views.setImageViewResource(R.id.widget_mini_btn_play_pause, iconRes)

            // -- Progress bar (0..1000 per max default)
            views.setProgressBar(R.id.widget_mini_progress, 1000, progress, false)

            // -- Click su copertina / background -> apre app
            val openPendingIntent = PendingIntent.getActivity(
                context,
                10,
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The root and the album area share one intent that opens MainActivity. NEW_TASK is
            // set because the launch does not come from an activity, and CLEAR_TOP reuses an
            // existing instance. Request codes 10 to 13 keep these PendingIntents apart from each
            // other and from the vinyl widget's 20 to 23.
            views.setOnClickPendingIntent(R.id.widget_mini_root, openPendingIntent)
            views.setOnClickPendingIntent(R.id.widget_mini_album_container, openPendingIntent)

            // -- Bottoni controllo
            views.setOnClickPendingIntent(
                R.id.widget_mini_btn_prev,
                PendingIntent.getBroadcast(
                    context, 11,
                    Intent(context, TeleTuneMiniWidgetProvider::class.java).apply {
                        action = ACTION_PREVIOUS
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            views.setOnClickPendingIntent(
                R.id.widget_mini_btn_play_pause,
                PendingIntent.getBroadcast(
                    context, 12,
                    Intent(context, TeleTuneMiniWidgetProvider::class.java).apply {
                        action = ACTION_PLAY_PAUSE
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            views.setOnClickPendingIntent(
                R.id.widget_mini_btn_next,
                PendingIntent.getBroadcast(
                    context, 13,
                    Intent(context, TeleTuneMiniWidgetProvider::class.java).apply {
                        action = ACTION_NEXT
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

            // -- Caricamento copertina
            views.setImageViewResource(R.id.widget_mini_album_art, R.drawable.ic_widget_album_placeholder)
            // The placeholder is set before the loader runs, so the art slot starts from a known
            // image. With no track, the URL passed is null.
            WidgetArtworkLoader.updateWithArtwork(
                context, appWidgetManager, appWidgetId, views,
                R.id.widget_mini_album_art, track?.artworkUrl
            )
        }
    }
}

/*
 * Draws the vinyl-style player widget from the shared audio player's state and routes its button
 * taps back to the player. onUpdate from the system, taps broadcast to this provider, and
 * updateAllVinylWidgets called from elsewhere all lead to updateWidget. That method rebuilds one
 * widget's RemoteViews and passes them to WidgetArtworkLoader with a circular art shape. Unlike
 * the mini widget, it carries no progress value.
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

class TeleTuneVinylWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val audioPlayer = AudioPlayerHolder.getOrCreate(context)
        // The player's current track wins, and the last known track from TeleTuneWidgetProvider is
        // only a fallback. One lookup serves every id in the batch.
        val track = audioPlayer.currentTrack.value ?: TeleTuneWidgetProvider.getLastKnownTrack(context)
        val isPlaying = audioPlayer.isPlaying.value
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId, track, isPlaying)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call comes first so that standard widget broadcasts, such as an update request,
        // still reach onUpdate before the custom actions are matched.
        super.onReceive(context, intent)
        val audioPlayer = AudioPlayerHolder.getOrCreate(context)

        when (intent.action) {
            ACTION_PLAY_PAUSE -> {
                // The toggle runs before isPlaying is read, so the widgets refreshed through
                // TeleTuneWidgetProvider show the new state. The next and previous branches only
                // call the player.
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
         * These strings differ from the mini widget's actions only in the vinyl segment, which
         * keeps each provider's taps separate.
         */
        const val ACTION_PLAY_PAUSE = "xyz.ixberix.teletune.widget.vinyl.ACTION_PLAY_PAUSE"
        const val ACTION_NEXT = "xyz.ixberix.teletune.widget.vinyl.ACTION_NEXT"
        const val ACTION_PREVIOUS = "xyz.ixberix.teletune.widget.vinyl.ACTION_PREVIOUS"

        /**
         * Returns without work when the manager is missing, the id array is null, or no vinyl
         * widget is placed. Otherwise every placed id is redrawn with the same track and state.
         */
        fun updateAllVinylWidgets(context: Context, track: Track?, isPlaying: Boolean) {
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            val componentName = ComponentName(context, TeleTuneVinylWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName) ?: return
            if (appWidgetIds.isEmpty()) return
            appWidgetIds.forEach { appWidgetId ->
                updateWidget(context, appWidgetManager, appWidgetId, track, isPlaying)
            }
        }

        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            track: Track?,
            isPlaying: Boolean
        ) {
            // Rebuilt from scratch on each call, so text, icon, click intents and art are all set
            // again here.
            val views = RemoteViews(context.packageName, R.layout.widget_teletune_vinyl)

            // -- Testo
            val title = track?.title ?: context.getString(R.string.widget_no_track)
            // A null track, or a null title or artist on it, shows the default strings instead.
            val artist = track?.artist ?: context.getString(R.string.widget_default_artist)
            views.setTextViewText(R.id.widget_vinyl_track_title, title)
            views.setTextViewText(R.id.widget_vinyl_track_artist, artist)

            // -- Play/Pause icon
            val iconRes = if (isPlaying) R.drawable.ic_widget_pause else R.drawable.ic_widget_play
            // Shows the pause icon while playing and the play icon otherwise, so the button offers
            // the opposite of the current state.
            views.setImageViewResource(R.id.widget_vinyl_btn_play_pause, iconRes)

            // -- Click su disc container / root -> apre app
            val openPendingIntent = PendingIntent.getActivity(
                context,
                20,
                Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is set because the launch comes from a widget, not an activity, and
                    // CLEAR_TOP reuses an existing MainActivity. Request code 20 keeps this intent
                    // apart from the mini widget's 10.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_vinyl_root, openPendingIntent)
            views.setOnClickPendingIntent(R.id.widget_vinyl_disc_container, openPendingIntent)

            // -- Bottoni controllo
            views.setOnClickPendingIntent(
                R.id.widget_vinyl_btn_prev,
                PendingIntent.getBroadcast(
                    context, 21,
                    Intent(context, TeleTuneVinylWidgetProvider::class.java).apply {
                        // Request codes 21 to 23 pair with the three control actions.
                        // FLAG_UPDATE_CURRENT lets a later update refresh an existing
                        // PendingIntent, and FLAG_IMMUTABLE keeps its intent from being altered by
                        // whoever fires it.
                        action = ACTION_PREVIOUS
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            views.setOnClickPendingIntent(
                R.id.widget_vinyl_btn_play_pause,
                PendingIntent.getBroadcast(
                    context, 22,
                    Intent(context, TeleTuneVinylWidgetProvider::class.java).apply {
                        action = ACTION_PLAY_PAUSE
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            views.setOnClickPendingIntent(
                R.id.widget_vinyl_btn_next,
                PendingIntent.getBroadcast(
                    context, 23,
                    Intent(context, TeleTuneVinylWidgetProvider::class.java).apply {
                        action = ACTION_NEXT
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

            // -- Caricamento copertina (circolare)
            views.setImageViewResource(R.id.widget_vinyl_album_art, R.drawable.ic_widget_album_placeholder)
            // The placeholder is set first, so the slot starts from a known image. CIRCLE asks the
            // loader for the round form, and a null URL is passed when there is no track.
            WidgetArtworkLoader.updateWithArtwork(
                context, appWidgetManager, appWidgetId, views,
                R.id.widget_vinyl_album_art, track?.artworkUrl,
                WidgetArtworkLoader.ArtworkShape.CIRCLE
            )
        }
    }
}

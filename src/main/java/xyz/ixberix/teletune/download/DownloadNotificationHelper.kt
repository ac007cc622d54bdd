/*
 * Builds the foreground notification for a running download worker. It creates the low-importance
 * channel, shows the track's title with a progress bar and a cancel action tied to the work id,
 * and wraps the result in a ForegroundInfo that Android 10 and later tag as data sync.
 */
package xyz.ixberix.teletune.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import java.util.UUID

/** The notification a download worker shows while it runs in the foreground. */
object DownloadNotificationHelper {
    /**
     * Every download notification shares this one channel.
     */
    private const val CHANNEL_ID = "teletune_download_channel"

    fun createForegroundInfo(
        context: Context,
        trackId: Int,
        title: String,
        artist: String?,
        progress: Int,
        workId: UUID,
    ): ForegroundInfo {
        // Creating a channel that already exists has no effect, so calling this on every progress
        // update is harmless.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_LOW)
        )
        // A progress of 0 shows an indeterminate bar; from 1 to 100 it shows a determinate bar.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(artist ?: "Download in corso")
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Annulla", WorkManager.getInstance(context).createCancelPendingIntent(workId))
            .build()
        // The notification id is the track id, so later updates for the same track replace its
        // notification instead of adding another.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, a foreground service type must be declared; data sync is used
            // here.
            ForegroundInfo(trackId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(trackId, notification)
        }
    }
}

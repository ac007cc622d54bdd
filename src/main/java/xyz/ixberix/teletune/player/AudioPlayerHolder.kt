/*
 * Lazily builds one shared AudioPlayer with double-checked locking, then attaches it to the
 * download coordinator on every call, not just the first.
 */
package xyz.ixberix.teletune.player

import android.content.Context
import xyz.ixberix.teletune.download.TrackDownloadCoordinatorHolder

object AudioPlayerHolder {
    @Volatile
    var instance: AudioPlayer? = null
    private val lock = Any()

    fun getOrCreate(context: Context): AudioPlayer =
        instance ?: synchronized(lock) {
            // Checked again under the lock so two threads racing past the first check build only
            // one player.
            instance ?: AudioPlayer(context.applicationContext).also { instance = it }
        }.also { audioPlayer ->
            TrackDownloadCoordinatorHolder.attach(context, audioPlayer)
        }
}

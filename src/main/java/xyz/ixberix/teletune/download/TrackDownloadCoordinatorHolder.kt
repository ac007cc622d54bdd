/*
 * Keeps one shared TrackDownloadCoordinator per process, built on the application context.
 * getOrCreate returns the cached instance without locking. attach creates it under the lock, or
 * rebinds an existing one to the given player.
 */
package xyz.ixberix.teletune.download

import android.content.Context
import xyz.ixberix.teletune.player.AudioPlayer
import xyz.ixberix.teletune.player.AudioPlayerHolder

/**
 * Singleton applicativo per [TrackDownloadCoordinator].
 */
object TrackDownloadCoordinatorHolder {
    @Volatile var instance: TrackDownloadCoordinator? = null
    private val lock = Any()

    fun getOrCreate(context: Context): TrackDownloadCoordinator {
        // This is a lock-free fast path. @Volatile makes an instance written inside attach visible
        // to other threads here.
        instance?.let { return it }
        return attach(context, AudioPlayerHolder.getOrCreate(context))
    }

    fun attach(context: Context, player: AudioPlayer): TrackDownloadCoordinator {
        synchronized(lock) {
            instance?.let {
                it.bindPlayer(player)
                return it
            }

            return TrackDownloadCoordinator(context.applicationContext, player).also {
                instance = it
            }
        }
    }
}

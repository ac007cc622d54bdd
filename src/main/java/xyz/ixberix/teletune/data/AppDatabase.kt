/*
 * Declares the Room database with five tables: tracks, playlists, playlist items, downloads and
 * local folders. DatabaseProvider hands out one instance of it per process, so every DAO obtained
 * from it reads and writes the same teletune.db file.
 */
package xyz.ixberix.teletune.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Schema version 1 with no exported schema; the builder below is given no migrations.
 */
@Database(
    entities = [
        TrackEntity::class,
        PlaylistEntity::class,
        PlaylistItemEntity::class,
        DownloadEntity::class,
        LocalFolderEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tracks(): TrackDao
    abstract fun playlists(): PlaylistDao
    abstract fun downloads(): DownloadDao
    abstract fun localFolders(): LocalFolderDao
}

/** One database per process. */
object DatabaseProvider {
    @Volatile
    private var instance: AppDatabase? = null

    fun get(context: Context): AppDatabase =
        instance ?: synchronized(this) {
            // Checked again inside the lock, so two threads that both saw null build only one
            // database.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "teletune.db")
                .build()
                .also { instance = it }
        }
}

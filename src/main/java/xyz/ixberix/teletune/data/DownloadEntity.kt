package xyz.ixberix.teletune.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A download in progress; status is the name of a DownloadStatus. */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey val trackId: String,
    val status: String,
    val progress: Int,
    val error: String?,
)

package xyz.ixberix.teletune.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A monitored local folder, picked through the system's document tree picker. */
@Entity(tableName = "local_folders")
data class LocalFolderEntity(
    @PrimaryKey val id: String,
    val treeUri: String,
    val displayName: String,
    val trackCount: Int,
    val addedAtEpochMs: Long,
    val lastScannedEpochMs: Long,
    val isPermissionValid: Boolean,
)

/*
 * Each row holds one queued track; rows are ordered by position, and an id of 0 lets Room generate
 * the key.
 */
package xyz.ixberix.teletune.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "queue_entries")
data class QueueEntryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val trackId: String,
    val position: Int,
)

/*
 * Holds one registered local folder tree, its track count, scan timestamps and permission flag.
 */
package xyz.ixberix.teletune.domain

data class LocalFolder(
    val id: String,
    val treeUri: String,
    val displayName: String,
    val trackCount: Int = 0,
    val addedAtEpochMs: Long,
    val lastScannedEpochMs: Long,
    val isPermissionValid: Boolean = true
)

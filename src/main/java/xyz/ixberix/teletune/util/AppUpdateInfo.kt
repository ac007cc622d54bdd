/*
 * Holds the update details parseUpdateInfo extracts; releaseNotes is null when blank.
 */
package xyz.ixberix.teletune.util

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String?,
    val downloadUrl: String,
    val pageUrl: String
)

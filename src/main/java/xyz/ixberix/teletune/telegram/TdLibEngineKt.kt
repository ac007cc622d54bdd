@file:JvmName("TdLibEngineKt")

package xyz.ixberix.teletune.telegram

import java.io.File
import java.io.IOException

import kotlin.math.abs

/**
 * Publishes on completion or a change of at least 0.02: 0.50 to 0.51 is skipped, 0.50 to 0.53
 * published.
 */
fun shouldPublishDownloadProgress(previous: Float, next: Float): Boolean =
    next >= 1f || abs(next - previous) >= 0.02f

fun canDeleteCachedFile(retainedPath: String, sourcePath: String, otherActiveUsers: Int): Boolean =
    retainedPath.isNotBlank() &&
        sourcePath.isNotBlank() &&
        otherActiveUsers <= 0 &&
        try {
            // Paths equal after canonicalization, or failing to resolve, are never deleted.
            File(retainedPath).canonicalPath != File(sourcePath).canonicalPath
        } catch (e: IOException) {
            false
        }

fun isTrackedDownloadFailure(
    armed: Boolean,
    isDownloadingActive: Boolean,
    isDownloadingCompleted: Boolean,
): Boolean = armed && !isDownloadingActive && !isDownloadingCompleted

/*
 * Names four states of a track's copy: offline, cloud-only, downloading or failed.
 */
package xyz.ixberix.teletune.ui.components

enum class TrackAvailabilityStatus {
    AVAILABLE_OFFLINE,
    CLOUD_ONLY,
    DOWNLOADING,
    DOWNLOAD_FAILED
}

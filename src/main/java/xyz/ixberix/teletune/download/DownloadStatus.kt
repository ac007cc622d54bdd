package xyz.ixberix.teletune.download

/** State of a queued download, stored by name in the downloads table. */
enum class DownloadStatus {
    PENDING,
    DOWNLOADING,
    PAUSED,
    FAILED;

    companion object {
        /** An unknown name counts as a download still waiting to run. */
        fun fromString(value: String?): DownloadStatus = entries.firstOrNull { it.name == value } ?: PENDING
    }
}

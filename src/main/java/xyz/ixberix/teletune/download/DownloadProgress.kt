package xyz.ixberix.teletune.download

/** Progress of one queued download, as the downloads table holds it. */
data class DownloadProgress(
    val trackId: String,
    val status: DownloadStatus,
    val progress: Int,
    val error: String?,
)

/*
 * One playable track; only localId and title lack defaults, so Telegram and local-folder fields
 * stay null when unused, and provider defaults to "telegram".
 */
package xyz.ixberix.teletune.domain

data class Track(
    val localId: String,
    val provider: String = "telegram",
    val title: String,
    val artist: String? = null,
    val durationSeconds: Long? = null,
    val mimeType: String? = null,
    val retainedPath: String? = null,
    val availableOffline: Boolean = false,
    val telegramChatId: Long? = null,
    val telegramMessageId: Long? = null,
    val telegramFileId: Int? = null,
    val artworkUrl: String? = null,
    val album: String? = null,
    val fileSizeBytes: Long? = null,
    val lastPlayedEpochMs: Long? = null,
    // Origine locale: id della cartella sorgente + percorso relativo.
    val localFolderId: String? = null,
    val relativePath: String? = null,
    val genre: String? = null,
    val year: Int? = null,
) {
    fun isLocalTrack(): Boolean = provider == "local" || retainedPath?.startsWith("content://") == true
}

package xyz.ixberix.teletune.lyrics

/** Lyrics of a track as lrclib gives them; [parsedLines] holds the synced lines, in time order. */
data class LyricsResult(
    val id: Long?,
    val trackName: String?,
    val artistName: String?,
    val albumName: String?,
    val duration: Double?,
    val plainLyrics: String?,
    val syncedLyrics: String?,
    val parsedLines: List<LrcLine>,
    val isSynced: Boolean,
)

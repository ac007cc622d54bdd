package xyz.ixberix.teletune.lyrics

/**
 * Represents a single synchronized line of a song.
 *
 * @param timestampMs Timestamp in milliseconds from the start of the track.
 * @param text The lyric text for this timestamp.
 */
data class LrcLine(
    val timestampMs: Long,
    val text: String
)

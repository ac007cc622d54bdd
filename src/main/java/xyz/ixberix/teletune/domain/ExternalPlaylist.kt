package xyz.ixberix.teletune.domain

/** Where an imported playlist comes from. */
enum class ExternalPlatform {
    SPOTIFY,
    YOUTUBE_MUSIC,
    UNKNOWN,
}

/** One track of an external playlist; only the selected ones are imported. */
data class ExternalPlaylistItem(
    val id: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val durationSeconds: Long? = null,
    val imageUrl: String? = null,
    val isSelected: Boolean = true,
)

/** An external playlist and its tracks, as an extractor read it. */
data class ExternalPlaylistMetadata(
    val platform: ExternalPlatform,
    val originalUrl: String,
    val title: String,
    val description: String?,
    val ownerName: String?,
    val coverImageUrl: String?,
    val tracks: List<ExternalPlaylistItem>,
)

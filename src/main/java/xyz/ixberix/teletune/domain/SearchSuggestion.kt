/*
 * Search suggestion with required title and artist; album, artwork and preview URL are optional.
 */
package xyz.ixberix.teletune.domain

data class SearchSuggestion(
    val title: String,
    val artist: String,
    val album: String? = null,
    val artworkUrl: String? = null,
    val previewUrl: String? = null,
)

/*
 * Describes the stages of a playlist import as a closed set of states: idle, fetching metadata for
 * a URL, choosing tracks from that metadata, importing with running counts, completed with
 * imported and unmatched lists, or failed. Because the interface is sealed, an exhaustive when
 * must handle every state.
 */
package xyz.ixberix.teletune.domain

sealed interface PlaylistImportState {
    data object Idle : PlaylistImportState
    
    data class FetchingMetadata(val url: String) : PlaylistImportState
    
    data class SelectingTracks(val metadata: ExternalPlaylistMetadata) : PlaylistImportState
    
    data class Importing(
        val playlistId: String,
        val playlistName: String,
        val totalSelected: Int,
        val processedIndex: Int,
        val currentTrackTitle: String,
        val matchedTracksCount: Int,
        val unmatchedTracksCount: Int,
        val progressRatio: Float
    ) : PlaylistImportState
    
    data class Completed(
        val playlistId: String,
        val playlistName: String,
        val totalRequested: Int,
        val importedTracks: List<Track>,
        val unmatchedTracks: List<ExternalPlaylistItem>
    ) : PlaylistImportState
    
    /**
     * The throwable defaults to null, so an Error can be built from a message alone.
     */
    data class Error(val message: String, val throwable: Throwable? = null) : PlaylistImportState
}

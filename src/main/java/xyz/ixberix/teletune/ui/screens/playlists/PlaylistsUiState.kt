/*
 * Holds the playlist screen's state as one immutable value whose defaults describe an empty, idle
 * screen with no dialog open.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import xyz.ixberix.teletune.data.PlaylistEntity
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.components.TrackUiModel

/**
 * Selection fields default to null or an empty list, so nothing is chosen until a new state sets
 * them.
 */
data class PlaylistsUiState(
    val playlists: List<PlaylistEntity> = emptyList(),
    val selectedPlaylist: PlaylistEntity? = null,
    val selectedPlaylistTracks: List<TrackUiModel> = emptyList(),
    val showCreateDialog: Boolean = false,
    val trackToAddToPlaylist: Track? = null,
    val isLoading: Boolean = false
)

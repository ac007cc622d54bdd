/*
 * Immutable snapshot of the library screen holding all tracks, the subset shown, search text,
 * chosen order, a byte total and a loading flag; the defaults describe an empty screen that is not
 * loading.
 */
package xyz.ixberix.teletune.ui.screens.library

import xyz.ixberix.teletune.ui.components.TrackUiModel

data class LibraryUiState(
    val tracks: List<TrackUiModel> = emptyList(),
    val filteredTracks: List<TrackUiModel> = emptyList(),
    val searchQuery: String = "",
    val sortOrder: TrackSortOrder = TrackSortOrder.RECENT,
    val totalSizeBytes: Long = 0L,
    val isLoading: Boolean = false
)

/*
 * Renders the downloaded-track library as one scrolling list: a header with total size and
 * play-all actions, a search bar, a sort selector, then either an empty-state item or one row per
 * filtered track. All data is read from LibraryUiState, and each user action is passed to a
 * caller-supplied callback. The only state held here is which track is waiting for delete
 * confirmation. Removing an offline copy takes two steps: a row's delete request stores the track,
 * the dialog shows while it is set, and only the confirm button calls onRemoveOfflineCopy.
 */
package xyz.ixberix.teletune.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.components.TrackUiModel
import xyz.ixberix.teletune.ui.screens.explore.ExploreSortOrderRow

/**
 * Search text, sort order and playback are owned by the caller, which must feed changes back in
 * through a new state.
 */
@Composable
fun LibraryScreen(
    state: LibraryUiState,
    onSearchQueryChange: (String) -> Unit,
    onSortOrderChange: (TrackSortOrder) -> Unit,
    onPlayTrack: (TrackUiModel) -> Unit,
    onPlayAll: (shuffle: Boolean) -> Unit,
    onEnqueueNext: (TrackUiModel) -> Unit,
    onEnqueueLast: (TrackUiModel) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    onRemoveOfflineCopy: (TrackUiModel) -> Unit,
) {
    val context = LocalContext.current
    // Non-null means the confirmation dialog is open for that track; dismissing, cancelling and
    // confirming all set it back to null.
    var trackToDelete by remember { mutableStateOf<TrackUiModel?>(null) }
    // Bytes become mebibytes with one decimal, e.g. 5,242,880 / 1,048,576 = 5.0 gives "5.0"; the
    // decimal separator follows the device's default locale.
    val totalSizeMb = "%.1f".format(state.totalSizeBytes / (1024.0 * 1024.0))

    // The dialog is composed outside the list, so it appears over it whenever a row has requested
    // deletion.
    if (trackToDelete != null) {
        AlertDialog(
            onDismissRequest = { trackToDelete = null },
            confirmButton = {
                Button(
                    onClick = {
                        trackToDelete?.let { onRemoveOfflineCopy(it) }
                        trackToDelete = null
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Cancella") }
            },
            dismissButton = {
                TextButton(onClick = { trackToDelete = null }) { Text("Annulla") }
            },
            title = { Text("Rimuovere file scaricato?", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "Vuoi rimuovere il file scaricato di \"${trackToDelete?.title}\" dalla memoria locale?\n\n" +
                            "Il brano resterà in libreria e nelle playlist e potrà essere riscaricato da Telegram in futuro.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            shape = RoundedCornerShape(28.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header, search bar and sort row are ordinary leading items, so they scroll away together
        // with the tracks.
        item {
            LibraryHeader(
                state = state,
                totalSizeMb = totalSizeMb,
                onPlayAll = onPlayAll,
            )
        }

        item {
            LibrarySearchBar(state = state, onSearchQueryChange = onSearchQueryChange)
        }

        item {
            ExploreSortOrderRow(state.sortOrder, onSortOrderChange)
        }

        // When no track passes the current filter, a single EmptyLibrary item replaces the rows.
        if (state.filteredTracks.isEmpty()) {
            item { EmptyLibrary(state = state) }
        } else {
            // Keying by localId keeps each row's identity when sorting or filtering reorders the
            // list; the ids must be unique, since LazyColumn rejects duplicate keys.
            items(
                count = state.filteredTracks.size,
                key = { index -> state.filteredTracks[index].localId }
            ) { index ->
                LibraryItemContent(
                    tracks = state.filteredTracks,
                    index = index,
                    onPlayTrack = onPlayTrack,
                    onRequestDeleteOfflineCopy = { trackToDelete = it },
                    onEnqueueNext = onEnqueueNext,
                    onEnqueueLast = onEnqueueLast,
                    onAddToPlaylist = onAddToPlaylist,
                    context = context,
                )
            }
        }
    }
}

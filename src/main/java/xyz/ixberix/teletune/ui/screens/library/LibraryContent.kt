/*
 * Draws the parts of the offline library screen from a LibraryUiState: a header with the track
 * count, total size and play buttons, a search field, and the empty-state view. None of these
 * composables holds state. The search text lives in state.searchQuery, and every edit goes back
 * through onSearchQueryChange, including clearing, so the caller must update the state before the
 * field shows a change. EmptyLibrary picks its message from the same query.
 */
package xyz.ixberix.teletune.ui.screens.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.ui.components.EmptyStateView

/** Title, count and size of the offline tracks, with play-all and shuffle. */
@Composable
internal fun LibraryHeader(state: LibraryUiState, totalSizeMb: String, onPlayAll: (shuffle: Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Brani offline", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The count uses state.tracks, not filteredTracks, so it stays the full library size while
        // a search narrows the list. totalSizeMb arrives already formatted from the caller.
        Text(
            "${state.tracks.size} brani • $totalSizeMb MB",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The play buttons depend on the filtered list instead, so a search with no matches hides
        // them even when the library has tracks.
        if (state.filteredTracks.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onPlayAll(false) }) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    Text("Riproduci tutto")
                }
                FilledTonalButton(onClick = { onPlayAll(true) }) {
                    Icon(Icons.Filled.Shuffle, contentDescription = null)
                    Text("Casuale")
                }
            }
        }
    }
}

@Composable
internal fun LibrarySearchBar(state: LibraryUiState, onSearchQueryChange: (String) -> Unit) {
    OutlinedTextField(
        value = state.searchQuery,
        onValueChange = onSearchQueryChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text("Cerca per titolo o artista") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            if (state.searchQuery.isNotEmpty()) {
                // Clearing sends an empty string through the same callback. The button appears
                // only while the query is non-empty.
                IconButton(onClick = { onSearchQueryChange("") }) {
                    Icon(Icons.Filled.Clear, contentDescription = "Cancella ricerca")
                }
            }
        },
    )
}

@Composable
internal fun EmptyLibrary(state: LibraryUiState) {
    // This checks isBlank, while the clear button checks isNotEmpty. A query of only spaces
    // therefore still shows the clear button, yet this view reports an empty library rather than
    // no results.
    if (state.searchQuery.isBlank()) {
        EmptyStateView(
            icon = Icons.Filled.LibraryMusic,
            title = "Nessun brano offline",
            description = "I brani scaricati da Telegram compaiono qui e si ascoltano anche senza rete.",
        )
    } else {
        EmptyStateView(
            icon = Icons.Filled.Search,
            title = "Nessun risultato",
            description = "Nessun brano offline corrisponde a \"${state.searchQuery}\".",
        )
    }
}

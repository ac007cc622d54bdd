/*
 * Builds the local library page as one lazy list with three exclusive outcomes. When a filter is
 * selected, the list holds only that filter's header, play buttons and tracks. When there are no
 * recent tracks and no counted folder tracks, it holds only an empty state that offers to add a
 * folder. Otherwise it shows sections for recent and most played tracks, album and genre chips,
 * and the folder tree. Rows and buttons start no playback themselves: they call onPlayTrackInQueue
 * with a track and the list it belongs to, or onQueueTracks with a list and a shuffle flag.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.domain.FolderNode
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.formatSeconds
import xyz.ixberix.teletune.ui.components.EmptyStateView

/**
 * Esplora while the bot provider is off: the local folders' newest and last played tracks,
 * albums, genres and the folder tree; an album or genre opens as a filtered list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LocalHubExplore(
    state: ExploreUiState,
    onPlayTrackInQueue: (Track, List<Track>) -> Unit,
    onQueueTracks: (List<Track>, Boolean) -> Unit,
    onHubSearchChange: (String) -> Unit,
    onHubSearchSubmit: (String) -> Unit,
    onRetry: () -> Unit,
    onAddFolder: () -> Unit,
    onAlbumSelect: (String) -> Unit,
    onGenreSelect: (String) -> Unit,
    onFilterClear: () -> Unit,
) {
    // Every section below reads its lists from this one snapshot of the discovery data.
    val hub = state.localDiscovery
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val filter = state.selectedFilter
        // A selected album or genre replaces the whole hub: after its items the builder returns,
        // so no other section is added.
        if (filter != null) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onFilterClear) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Indietro")
                    }
                    Column {
                        Text(filter.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        // The subtitle counts the filter's tracks; an album with 12 tracks reads
                        // "Album • 12 brani".
                        Text(if (filter.isAlbum) "Album • ${filter.tracks.size} brani" else "Genere • ${filter.tracks.size} brani")
                    }
                }
            }
            item { PlayTracksButtons(filter.tracks, onQueueTracks) }
            hubTracks("filter", filter.tracks, onPlayTrackInQueue)
            return@LazyColumn
        }
        // Elvis binds tighter than ==, so a missing folder tree counts as 0 tracks. With no recent
        // tracks and a zero count, only the empty state is added.
        if (hub.recentTracks.isEmpty() && state.folderHierarchy?.totalTracksCount ?: 0 == 0) {
            item {
                EmptyStateView(
                    icon = Icons.Filled.LibraryMusic,
                    title = "Nessuna musica locale",
                    description = "Aggiungi una cartella del telefono nelle Impostazioni: i suoi brani compaiono qui.",
                    actionText = "Aggiungi cartella",
                    onActionClick = onAddFolder,
                )
            }
            return@LazyColumn
        }
        // Each section is added only when its list is non-empty, so an empty list leaves no stray
        // title.
        if (hub.recentTracks.isNotEmpty()) {
            item { HubTitle("Aggiunti di recente") }
            hubTracks("recent", hub.recentTracks, onPlayTrackInQueue)
        }
        if (hub.mostPlayedTracks.isNotEmpty()) {
            item { HubTitle("Ascoltati di recente") }
            hubTracks("played", hub.mostPlayedTracks, onPlayTrackInQueue)
        }
        if (hub.albums.isNotEmpty()) {
            item { HubTitle("Album") }
            item {
                // FlowRow wraps the chips onto more lines when they don't fit; a tap passes the
                // chip's name up, and the genre chips below work the same way.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    hub.albums.forEach { album -> AssistChip(onClick = { onAlbumSelect(album) }, label = { Text(album) }) }
                }
            }
        }
        if (hub.genres.isNotEmpty()) {
            item { HubTitle("Generi") }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    hub.genres.forEach { genre -> AssistChip(onClick = { onGenreSelect(genre) }, label = { Text(genre) }) }
                }
            }
        }
        // The tree is shown whenever a hierarchy exists, even one with no tracks, as long as the
        // empty state didn't end the list earlier.
        state.folderHierarchy?.let { root ->
            item { HubTitle("Cartelle") }
            item { FolderBrowserTree(root, onQueueTracks, onPlayTrackInQueue) }
        }
    }
}

@Composable
private fun HubTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

/**
 * Both buttons queue the same list: the flag is false for play-all and true for the shuffle
 * button, as in the folder tree.
 */
@Composable
private fun PlayTracksButtons(tracks: List<Track>, onQueueTracks: (List<Track>, Boolean) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { onQueueTracks(tracks, false) }) { PlayAllLabel() }
        FilledTonalButton(onClick = { onQueueTracks(tracks, true) }) { PlayAllTonalLabel() }
    }
}

/**
 * Adds one lazy item per track. The key also holds the position, so it stays unique even when the
 * same track appears twice in one list: the third track of the recent section gets "recent#<its
 * localId>#2". A tap passes the whole section list as the queue.
 */
private fun LazyListScope.hubTracks(section: String, tracks: List<Track>, onPlayTrackInQueue: (Track, List<Track>) -> Unit) {
    // A track can stand in more than one section, so the section is part of the key.
    items(tracks.size, key = { "$section#${tracks[it].localId}#$it" }) { index ->
        HubTrackRow(tracks[index]) { onPlayTrackInQueue(tracks[index], tracks) }
    }
}

/**
 * Compact hub row: the title in bold, then artist, album and formatted duration joined with " • ".
 * Any of these that is null is left out, so no empty separator appears.
 */
@Composable
private fun HubTrackRow(track: Track, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(track.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(track.artist, track.album, track.durationSeconds?.let(::formatSeconds)).joinToString(" • "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }
}

/** The local folders as a tree: each folder plays its tracks in order or shuffled. */
@Composable
fun FolderBrowserTree(
    node: FolderNode,
    onQueueTracks: (List<Track>, Boolean) -> Unit,
    onPlayTrackInQueue: (Track, List<Track>) -> Unit,
    depth: Int = 0,
) {
    // Collects this folder's tracks followed by all subfolder tracks, depth first; remembered with
    // the node as key, so the recursion reruns only when a different node is passed.
    val folderTracks = remember(node) { node.allTracks() }
    // Indentation grows by 12 dp per level: a folder two levels down starts 24 dp in.
    Column(modifier = Modifier.padding(start = (depth * 12).dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text(
                "${node.name} (${node.totalTracksCount})",
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                fontWeight = FontWeight.SemiBold,
            )
            // Both buttons are disabled when the folder and all its subfolders hold no tracks.
            IconButton(onClick = { onQueueTracks(folderTracks, false) }, enabled = folderTracks.isNotEmpty()) { FolderPlayIcon() }
            IconButton(onClick = { onQueueTracks(folderTracks, true) }, enabled = folderTracks.isNotEmpty()) {
                Icon(Icons.Filled.Shuffle, contentDescription = "Cartella in ordine casuale")
            }
        }
        // Only the folder's own tracks are listed here, and a tap queues just them, without the
        // subfolder tracks.
        node.tracks.forEach { track ->
            TextButton(onClick = { onPlayTrackInQueue(track, node.tracks) }) {
                Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Subfolders recurse with depth + 1, so the whole tree renders inside a single lazy item.
        node.subFolders.forEach { FolderBrowserTree(it, onQueueTracks, onPlayTrackInQueue, depth + 1) }
    }
}

/**
 * The folder's own tracks come first, then each subfolder's tracks in list order; a folder with no
 * tracks and no subfolders gives an empty list.
 */
private fun FolderNode.allTracks(): List<Track> = tracks + subFolders.flatMap { it.allTracks() }

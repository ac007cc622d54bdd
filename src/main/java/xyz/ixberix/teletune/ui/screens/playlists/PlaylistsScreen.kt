package xyz.ixberix.teletune.ui.screens.playlists

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.smart.ChannelMusicIndexer
import xyz.ixberix.teletune.telegram.TdLibEngine
import xyz.ixberix.teletune.ui.components.TrackUiModel
import xyz.ixberix.teletune.ui.theme.parseHexColor

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PlaylistsScreen(
    state: PlaylistsUiState,
    engine: TdLibEngine,
    library: RoomMusicLibrary,
    onSelectPlaylist: (xyz.ixberix.teletune.data.PlaylistEntity?) -> Unit,
    onCreatePlaylist: (String, String) -> Unit,
    onDeletePlaylist: (xyz.ixberix.teletune.data.PlaylistEntity) -> Unit,
    onPlayTrackInPlaylist: (xyz.ixberix.teletune.domain.Track, List<xyz.ixberix.teletune.domain.Track>) -> Unit,
    onTogglePlayPause: () -> Unit,
    onRemoveTrackFromPlaylist: (playlistId: String, trackId: String) -> Unit,
    onMoveTrackInPlaylist: (playlistId: String, fromIndex: Int, toIndex: Int) -> Unit
) {
    val context = LocalContext.current
    // Jobs launched here are cancelled when this screen leaves composition, including an
    // extraction or import in progress.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var showCreateDialog by remember { mutableStateOf(false) }
    var showIndexDialog by remember { mutableStateOf(false) }
    var showUrlDialog by remember { mutableStateOf(false) }
    var showLoadingDialog by remember { mutableStateOf(false) }

    // Keyed on engine, so a new engine instance gets a new indexer instead of reusing one bound to
    // the old engine.
    val indexer = remember(engine) { ChannelMusicIndexer(engine) }

    var extractedMetadata by remember { mutableStateOf<xyz.ixberix.teletune.domain.ExternalPlaylistMetadata?>(null) }
    var importState by remember { mutableStateOf<xyz.ixberix.teletune.domain.PlaylistImportState>(xyz.ixberix.teletune.domain.PlaylistImportState.Idle) }
    var importJob by remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }

    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    val compositeExtractor = remember { xyz.ixberix.teletune.importer.CompositePlaylistExtractor() }
    val downloadCoordinator = remember { xyz.ixberix.teletune.download.TrackDownloadCoordinatorHolder.getOrCreate(context) }
    // Each imported track is resolved by downloading it and waiting for the result
    val playlistBatchResolver = remember { xyz.ixberix.teletune.importer.DefaultPlaylistBatchResolver { track -> downloadCoordinator.download(track).await() } }

    if (showCreateDialog) {
        CreatePlaylistDialog(
            onDismissRequest = { showCreateDialog = false },
            onCreateRequest = { name, colorHex ->
                showCreateDialog = false
                onCreatePlaylist(name, colorHex)
            }
        )
    }

    if (showIndexDialog) {
        xyz.ixberix.teletune.ui.IndexTelegramChannelDialog(
            indexer = indexer,
            library = library,
            onDismiss = { showIndexDialog = false },
            onConfirm = { showIndexDialog = false }
        )
    }

    if (showUrlDialog) {
        xyz.ixberix.teletune.ui.components.PlaylistImportUrlDialog(
            onDismissRequest = { showUrlDialog = false },
            onConfirm = { url ->
                scope.launch {
                    // Extraction reports through callbacks that toggle the loading dialog, store
                    // the extracted metadata that opens the selection sheet, and hide the URL
                    // dialog.
                    extractPlaylist(
                        extractor = compositeExtractor,
                        url = url,
                        context = context,
                        showLoading = { showLoadingDialog = it },
                        extractedMeta = { extractedMetadata = it },
                        showUrl = { showUrlDialog = it }
                    )
                }
            }
        )
    }

    if (showLoadingDialog) {
        // An empty dismiss handler means back presses and outside taps do nothing. The dialog
        // closes only when the showLoading callback passed to extractPlaylist sets
        // showLoadingDialog to false.
        androidx.compose.ui.window.Dialog(onDismissRequest = {}) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .background(androidx.compose.material3.MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.padding(end = 12.dp),
                    color = androidx.compose.material3.MaterialTheme.colorScheme.primary
                )
                androidx.compose.material3.Text(
                    text = "Estrazione playlist in corso...",
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }

    // Copied to a local val because the delegated var cannot be smart-cast to non-null.
    val currentMetadata = extractedMetadata
    if (currentMetadata != null) {
        xyz.ixberix.teletune.ui.components.PlaylistImportSelectionSheet(
            metadata = currentMetadata,
            sheetState = sheetState,
            onDismissRequest = { extractedMetadata = null },
            onConfirm = { confirmedName, selectedTracks ->
                extractedMetadata = null
                importJob?.cancel()
                importJob = scope.launch {
                    executeImport(
                        confirmedName = confirmedName,
                        selectedTracks = selectedTracks,
                        playlistBatchResolver = playlistBatchResolver,
                        library = library,
                        engine = engine,
                        onStateChanged = { importState = it }
                    )
                }
            }
        )
    }

    // One snapshot of the import state drives all three branches below, so they agree within a
    // single composition.
    val currentImportState = importState
    if (currentImportState is xyz.ixberix.teletune.domain.PlaylistImportState.Importing) {
        xyz.ixberix.teletune.ui.components.PlaylistImportProgressDialog(
            importState = currentImportState,
            onCancel = {
                importJob?.cancel()
                importState = xyz.ixberix.teletune.domain.PlaylistImportState.Idle
                Toast.makeText(context, "Importazione annullata", Toast.LENGTH_SHORT).show()
            }
        )
    }

    if (currentImportState is xyz.ixberix.teletune.domain.PlaylistImportState.Completed) {
        xyz.ixberix.teletune.ui.components.PlaylistImportSummaryDialog(
            importState = currentImportState,
            onDismiss = { importState = xyz.ixberix.teletune.domain.PlaylistImportState.Idle }
        )
    }

    // Errors are shown once and the import state goes back to idle
    if (currentImportState is xyz.ixberix.teletune.domain.PlaylistImportState.Error) {
        // Setting the state here, during composition, schedules another recomposition in which
        // this branch no longer matches, so the toast appears once per error rather than on every
        // frame.
        Toast.makeText(context, currentImportState.message, Toast.LENGTH_LONG).show()
        importState = xyz.ixberix.teletune.domain.PlaylistImportState.Idle
    }

    // When a playlist is selected, the detail screen replaces the list entirely. onBack returns to
    // the list by selecting null.
    val selectedPlaylist = state.selectedPlaylist
    if (selectedPlaylist != null) {
        PlaylistDetailScreen(
            playlist = selectedPlaylist,
            tracks = state.selectedPlaylistTracks,
            onBack = { onSelectPlaylist(null) },
            onPlayTrack = { track, queue ->
                onPlayTrackInPlaylist(track, queue)
            },
            onTogglePlayPause = onTogglePlayPause,
            onRemoveTrack = { track ->
                onRemoveTrackFromPlaylist(selectedPlaylist.id, track.localId)
            },
            onMoveTrack = { from, to ->
                onMoveTrackInPlaylist(selectedPlaylist.id, from, to)
            }
        )
    } else {
        PlaylistsListView(
            list = state.playlists,
            onCreate = { showCreateDialog = true },
            onImportUrl = { showUrlDialog = true },
            onIndex = { showIndexDialog = true },
            onSelect = onSelectPlaylist,
            onDeletePlaylist = onDeletePlaylist
        )
    }
}

@Composable
private fun PlaylistsListView(
    list: List<xyz.ixberix.teletune.data.PlaylistEntity>,
    onCreate: () -> Unit,
    onImportUrl: () -> Unit,
    onIndex: () -> Unit,
    onSelect: (xyz.ixberix.teletune.data.PlaylistEntity) -> Unit,
    onDeletePlaylist: (xyz.ixberix.teletune.data.PlaylistEntity) -> Unit
) {
    var playlistToDelete by remember { mutableStateOf<xyz.ixberix.teletune.data.PlaylistEntity?>(null) }

    if (playlistToDelete != null) {
        AlertDialog(
            onDismissRequest = { playlistToDelete = null },
            confirmButton = {
                Button(
                    onClick = {
                        playlistToDelete?.let { onDeletePlaylist(it) }
                        playlistToDelete = null
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = androidx.compose.material3.MaterialTheme.colorScheme.error)
                ) { Text("Elimina", maxLines = 1) }
            },
            dismissButton = {
                TextButton(onClick = { playlistToDelete = null }) { Text("Annulla", maxLines = 1) }
            },
            title = {
                Text(
                    text = "Elimina playlist",
                    style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.primary
                )
            },
            text = {
                Text(
                    text = "Vuoi davvero eliminare la playlist \"${playlistToDelete?.name}\"?",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            shape = RoundedCornerShape(28.dp),
            containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLow
        )
    }

    androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // An empty library shows only create and import actions. The index action lives in the
        // header, so it appears only once at least one playlist exists.
        if (list.isEmpty()) {
            item { PlaylistEmptyItem(onCreateClick = onCreate, onImportUrlClick = onImportUrl) }
        } else {
            item {
                PlaylistsHeader(
                    onCreate = onCreate,
                    onImportUrl = onImportUrl,
                    onIndex = onIndex
                )
            }
            // Rows are keyed by playlist id so per-row state follows the playlist when the list
            // reorders. Ids must be unique, because LazyColumn throws on a duplicate key.
            items(list.size, key = { list[it].id }) { index ->
                val playlist = list[index]
                PlaylistRow(playlist, index, onSelect) {
                    playlistToDelete = playlist
                }
            }
        }
    }
}

@Composable
fun PlaylistDetailScreen(
    playlist: xyz.ixberix.teletune.data.PlaylistEntity,
    tracks: List<TrackUiModel>,
    onBack: () -> Unit,
    onPlayTrack: (xyz.ixberix.teletune.domain.Track, List<xyz.ixberix.teletune.domain.Track>) -> Unit,
    onTogglePlayPause: () -> Unit,
    onRemoveTrack: (xyz.ixberix.teletune.domain.Track) -> Unit,
    onMoveTrack: (Int, Int) -> Unit
) {
    val accentColor = parseHexColor(playlist.colorHex)
    // Tracks with no duration count as zero. For example, 180, null and 240 seconds give 420.
    // Recomputed only when the tracks list changes.
    val totalDurationSeconds = remember(tracks) { tracks.sumOf { t -> t.durationSeconds ?: 0L } }
    val trackToRemoveState = remember { mutableStateOf<xyz.ixberix.teletune.domain.Track?>(null) }
    var trackToRemove by trackToRemoveState

    // The queue keeps the same order as tracks, so a row index also points at that track's
    // position in the queue.
    val domainQueue = remember(tracks) { tracks.map { it.domainTrack } }

    if (trackToRemove != null) {
        AlertDialog(
            onDismissRequest = { trackToRemove = null },
            confirmButton = {
                Button(
                    onClick = {
                        trackToRemove?.let { onRemoveTrack(it) }
                        trackToRemove = null
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = androidx.compose.material3.MaterialTheme.colorScheme.error)
                ) { Text("Rimuovi", maxLines = 1) }
            },
            dismissButton = {
                TextButton(onClick = { trackToRemove = null }) { Text("Annulla", maxLines = 1) }
            },
            title = {
                Text(
                    text = "Rimuovi brano",
                    style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.primary
                )
            },
            text = {
                Text(
                    text = "Vuoi rimuovere \"${trackToRemove?.title}\" da questa playlist?",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            shape = RoundedCornerShape(28.dp),
            containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLow
        )
    }

    androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Guided Return Header
        item {
            PlaylistDetailBackItem(onBack = onBack)
        }

        // Header metadata information
        item {
            PlaylistDetailHeader(
                tracks = tracks,
                accentColor = accentColor,
                playlist = playlist,
                totalDurationSeconds = totalDurationSeconds,
                onPlayTrack = onPlayTrack,
                domainQueue = domainQueue
            )
        }

        // Playlist tracks or empty state
        if (tracks.isEmpty()) {
            item {
                NoTracksFoundItem()
            }
        } else {
            // Keyed by localId so a moved row keeps its state. A duplicate localId in one playlist
            // would throw.
            items(tracks.size, key = { tracks[it].localId }) { index ->
                TrackListItem(
                    tracks = tracks,
                    index = index,
                    onTogglePlayPause = onTogglePlayPause,
                    onPlayTrack = onPlayTrack,
                    domainTracks = domainQueue,
                    onMoveTrack = onMoveTrack,
                    trackToRemoveFromPlaylistDelegate = trackToRemoveState
                )
            }
        }
    }
}

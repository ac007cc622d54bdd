/*
 * Shows the user's playlists, or the detail of one playlist when `state.selectedPlaylist` is set,
 * and hosts the dialogs for creating playlists, indexing a Telegram channel and importing a
 * playlist from a URL. Playlist data and every change to it go through the hoisted callbacks. The
 * dialogs run off local `remember` flags. A URL import moves through fixed steps: the URL dialog
 * launches `extractPlaylist`, which drives the loading flag and fills `extractedMetadata`. That
 * opens the selection sheet, whose confirm starts `executeImport` as a tracked job. The job
 * reports into `importState`, which picks the progress, summary or error display.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.data.PlaylistEntity
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.domain.ExternalPlaylistMetadata
import xyz.ixberix.teletune.domain.PlaylistImportState
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.download.TrackDownloadCoordinatorHolder
import xyz.ixberix.teletune.importer.CompositePlaylistExtractor
import xyz.ixberix.teletune.importer.DefaultPlaylistBatchResolver
import xyz.ixberix.teletune.smart.ChannelMusicIndexer
import xyz.ixberix.teletune.telegram.TdLibEngine
import xyz.ixberix.teletune.ui.IndexTelegramChannelDialog
import xyz.ixberix.teletune.ui.components.PlaylistImportProgressDialog
import xyz.ixberix.teletune.ui.components.PlaylistImportSelectionSheet
import xyz.ixberix.teletune.ui.components.PlaylistImportSummaryDialog
import xyz.ixberix.teletune.ui.components.PlaylistImportUrlDialog
import xyz.ixberix.teletune.ui.components.TrackUiModel
import xyz.ixberix.teletune.ui.theme.parseHexColor

/**
 * Root of the screen: chooses between list and detail and layers the active dialogs above it. The
 * dialogs are emitted before the list or detail, so they are not part of its scroll content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistsScreen(
    state: PlaylistsUiState,
    engine: TdLibEngine,
    library: RoomMusicLibrary,
    onSelectPlaylist: (PlaylistEntity?) -> Unit,
    onCreatePlaylist: (String, String) -> Unit,
    onDeletePlaylist: (PlaylistEntity) -> Unit,
    onPlayTrackInPlaylist: (Track, List<Track>) -> Unit,
    onTogglePlayPause: () -> Unit,
    onRemoveTrackFromPlaylist: (playlistId: String, trackId: String) -> Unit,
    onMoveTrackInPlaylist: (playlistId: String, fromIndex: Int, toIndex: Int) -> Unit
) {
    // The context is needed for toasts and the download coordinator. The scope is tied to this
    // composition, so coroutines launched from it are cancelled when the screen leaves
    // composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showCreateDialog by remember { mutableStateOf(false) }
    var showIndexDialog by remember { mutableStateOf(false) }
    var showUrlDialog by remember { mutableStateOf(false) }
    var showLoadingDialog by remember { mutableStateOf(false) }

    // Keyed on `engine`, so a different engine instance gets a fresh indexer instead of reusing
    // one bound to the old engine.
    val indexer = remember(engine) { ChannelMusicIndexer(engine) }

    // A non-null value opens the selection sheet. `importJob` keeps the running import so it can
    // be cancelled from the progress dialog or replaced by a new import.
    var extractedMetadata by remember { mutableStateOf<ExternalPlaylistMetadata?>(null) }
    var importState by remember { mutableStateOf<PlaylistImportState>(PlaylistImportState.Idle) }
    var importJob by remember { mutableStateOf<Job?>(null) }

    // With partial expansion skipped, the selection sheet opens straight to its full height.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    val compositeExtractor = remember { CompositePlaylistExtractor() }
    // The coordinator comes from a shared holder rather than being built here. The resolver lambda
    // suspends until each download's deferred result completes.
    val downloadCoordinator = remember { TrackDownloadCoordinatorHolder.getOrCreate(context) }
    // Each imported track is resolved by downloading it and waiting for the result
    val playlistBatchResolver = remember { DefaultPlaylistBatchResolver { track -> downloadCoordinator.download(track).await() } }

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
        IndexTelegramChannelDialog(
            indexer = indexer,
            library = library,
            onDismiss = { showIndexDialog = false },
            onConfirm = { showIndexDialog = false }
        )
    }

    // The extraction helper gets setter lambdas instead of the state itself, so it can show or
    // hide the loading dialog, publish metadata and close the URL dialog from inside the
    // coroutine.
    if (showUrlDialog) {
        PlaylistImportUrlDialog(
            onDismissRequest = { showUrlDialog = false },
            onConfirm = { url ->
                scope.launch {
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
        // The empty dismiss handler means back presses and outside taps cannot close the loading
        // dialog. It disappears only when `showLoadingDialog` is set to false.
        Dialog(onDismissRequest = {}) {
            Row(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(end = 12.dp),
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = "Estrazione playlist in corso...",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }

    // Copying the delegated state into a local lets Kotlin smart-cast it to non-null, which a `by`
    // property does not allow.
    val currentMetadata = extractedMetadata
    if (currentMetadata != null) {
        // On confirm, the metadata is cleared first so the sheet closes. Any earlier import job is
        // then cancelled before the new one is stored, which keeps at most one import tracked at a
        // time.
        PlaylistImportSelectionSheet(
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

    // Read once into a local so each `is` check below smart-casts, and so all three branches see
    // the same state in this composition.
    val currentImportState = importState
    if (currentImportState is PlaylistImportState.Importing) {
        // Cancelling sets the state to Idle directly, so the progress dialog closes at once
        // instead of waiting on the cancelled job.
        PlaylistImportProgressDialog(
            importState = currentImportState,
            onCancel = {
                importJob?.cancel()
                importState = PlaylistImportState.Idle
                Toast.makeText(context, "Importazione annullata", Toast.LENGTH_SHORT).show()
            }
        )
    }

    if (currentImportState is PlaylistImportState.Completed) {
        PlaylistImportSummaryDialog(
            importState = currentImportState,
            onDismiss = { importState = PlaylistImportState.Idle }
        )
    }

    // Errors are shown once and the import state goes back to idle
    if (currentImportState is PlaylistImportState.Error) {
        // Resetting to Idle right after the toast triggers a recomposition in which this branch no
        // longer matches, so the message is not repeated.
        Toast.makeText(context, currentImportState.message, Toast.LENGTH_LONG).show()
        importState = PlaylistImportState.Idle
    }

    // Selecting a playlist replaces the list with its detail view. The back action passes null to
    // return to the list.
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

/**
 * Lists playlists with a header of actions, and asks for confirmation before any deletion. The
 * playlist awaiting confirmation is kept in local state, not passed up.
 */
@Composable
private fun PlaylistsListView(
    list: List<PlaylistEntity>,
    onCreate: () -> Unit,
    onImportUrl: () -> Unit,
    onIndex: () -> Unit,
    onSelect: (PlaylistEntity) -> Unit,
    onDeletePlaylist: (PlaylistEntity) -> Unit
) {
    // Holds the playlist awaiting confirmation. Null means no dialog is open.
    var playlistToDelete by remember { mutableStateOf<PlaylistEntity?>(null) }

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
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Elimina", maxLines = 1) }
            },
            dismissButton = {
                TextButton(onClick = { playlistToDelete = null }) { Text("Annulla", maxLines = 1) }
            },
            title = {
                Text(
                    text = "Elimina playlist",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            },
            text = {
                Text(
                    text = "Vuoi davvero eliminare la playlist \"${playlistToDelete?.name}\"?",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            shape = RoundedCornerShape(28.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // An empty list shows only the empty item, which offers create and URL import. The header,
        // and with it the index action, appears only when at least one playlist exists.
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
            // Rows are keyed by playlist id so each row keeps its identity when the list changes.
            // Compose rejects a key used twice, so ids must be unique within the list.
            items(list.size, key = { list[it].id }) { index ->
                val playlist = list[index]
                // The trailing lambda only marks the playlist for deletion. The actual delete
                // happens after the user confirms in the dialog above.
                PlaylistRow(playlist, index, onSelect) {
                    playlistToDelete = playlist
                }
            }
        }
    }
}

/**
 * Shows one playlist: a back item, a header built from the tracks, then either the track rows or
 * an empty-state item. Track removal goes through a confirmation dialog whose state object is
 * shared with the rows.
 */
@Composable
fun PlaylistDetailScreen(
    playlist: PlaylistEntity,
    tracks: List<TrackUiModel>,
    onBack: () -> Unit,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onTogglePlayPause: () -> Unit,
    onRemoveTrack: (Track) -> Unit,
    onMoveTrack: (Int, Int) -> Unit
) {
    // The playlist's stored hex color becomes the accent used by the header.
    val accentColor = parseHexColor(playlist.colorHex)
    // Tracks without a duration count as zero. For example, durations of 180, null and 200 seconds
    // give a total of 380. The sum is recomputed only when `tracks` changes.
    val totalDurationSeconds = remember(tracks) { tracks.sumOf { t -> t.durationSeconds ?: 0L } }
    // The `MutableState` object itself is kept alongside the delegate so it can be handed to each
    // `TrackListItem`. A row can set it to open the removal dialog here.
    val trackToRemoveState = remember { mutableStateOf<Track?>(null) }
    var trackToRemove by trackToRemoveState

    // The domain tracks, in playlist order, form the queue passed with every play request from the
    // header and the rows. This list is rebuilt only when `tracks` changes.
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
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Rimuovi", maxLines = 1) }
            },
            dismissButton = {
                TextButton(onClick = { trackToRemove = null }) { Text("Annulla", maxLines = 1) }
            },
            title = {
                Text(
                    text = "Rimuovi brano",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            },
            text = {
                Text(
                    text = "Vuoi rimuovere \"${trackToRemove?.title}\" da questa playlist?",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            shape = RoundedCornerShape(28.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    }

    LazyColumn(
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
            // Rows are keyed by `localId`, so it must be unique in the list. Each row receives the
            // full list and its index, not just one track.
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

/*
 * Renders the Explore screen in one of two modes. With the bot integration off it hands everything
 * to LocalHubExplore; otherwise it builds a lazy list of a search header, suggestions, auto-play
 * status and toggle, and then either recent bot messages or settings, sort order and the bot track
 * catalog. The engine's flows are collected as Compose state, so each emission recomposes the
 * list. Deletions go through two remembered pending targets: a row stores its item, a confirmation
 * dialog appears, and confirming calls the delete callback and then clears the target.
 */
package xyz.ixberix.teletune.ui.screens.explore

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.domain.BotMessageItem
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.ui.components.TrackUiModel
import xyz.ixberix.teletune.telegram.TdLibEngine
import xyz.ixberix.teletune.ui.screens.library.TrackSortOrder
import xyz.ixberix.teletune.domain.SearchSuggestion

@Composable
fun ExploreScreen(
    state: ExploreUiState,
    engine: TdLibEngine,
    sortOrder: TrackSortOrder,
    onSortOrderChange: (TrackSortOrder) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onToggleAutoPlay: (Boolean) -> Unit,
    onPlayOrDownloadTrack: (TrackUiModel) -> Unit,
    onAutoPlayChange: (Boolean) -> Unit = {},
    onDownloadTrack: (TrackUiModel) -> Unit,
    onEnqueueNext: (TrackUiModel) -> Unit,
    onEnqueueLast: (TrackUiModel) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    onDeleteTrackFromCatalog: (TrackUiModel) -> Unit,
    onDeleteMessage: (Long) -> Unit,
    onPlayTrackInQueue: (Track, List<Track>) -> Unit = { _, _ -> },
    onQueueTracks: (List<Track>, shuffle: Boolean) -> Unit = { _, _ -> },
    onHubSearchChange: (String) -> Unit = {},
    onHubSearchSubmit: (String) -> Unit = {},
    onRetry: () -> Unit = {},
    showIntro: Boolean = true,
    onPlayPlaylist: (Boolean) -> Unit = {},
    onAlbumSelect: (String) -> Unit = {},
    onGenreSelect: (String) -> Unit = {},
    onFilterClear: () -> Unit = {},
    localOnly: Boolean = true,
) {
    val autoPlay: Boolean = !state.autoPlayEnabled
    val shape = RoundedCornerShape(12.dp)

    // Pending track deletion. While it is non-null the dialog below is shown; BotTrackRow sets it
    // through onDelete, and confirming or dismissing puts it back to null, which removes the
    // dialog. It is held with remember, so it lasts across recompositions but not past the
    // composable leaving the composition.
    var trackToDelete by remember { mutableStateOf<TrackUiModel?>(null) }
    // Holds the message ID awaiting confirmation, working the same way as trackToDelete but for
    // bot messages.
    var messageToDelete by remember { mutableStateOf<Long?>(null) }

    // Each collectAsState subscribes to an engine flow, so new bot messages, auto-play changes or
    // the history-loading flag recompose this screen.
    val botMessages by engine.botMessages.collectAsState()
    val isAutoPlaying by engine.isAutoPlaying.collectAsState()
    val autoPlayStatus by engine.autoPlayStatus.collectAsState()
    val isLoadingHistory by engine.isLoadingHistory.collectAsState()
    val context = LocalContext.current

    // The lambda captures the track that opened the dialog, so the confirm button deletes that
    // track even if the catalog changes while the dialog is open; the callback runs before the
    // target is cleared.
    trackToDelete?.let { track ->
        AlertDialog(
            onDismissRequest = { trackToDelete = null },
            confirmButton = {
                Button(
                    onClick = { onDeleteTrackFromCatalog(track); trackToDelete = null },
                    shape = shape,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text("Elimina") }
            },
            dismissButton = {
                TextButton(
                    onClick = { trackToDelete = null }
                ) { Text("Annulla") }
            },
            title = { Text("Elimina brano") },
            text = { Text("Vuoi eliminare \"${track.title}\" dalla cronologia Telegram del bot?", color = MaterialTheme.colorScheme.onSurfaceVariant) },
            shape = RoundedCornerShape(28.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        )
    }

    // The confirm button passes the captured message ID to onDeleteMessage, then clears it to
    // close the dialog.
    messageToDelete?.let { messageId ->
        AlertDialog(
            onDismissRequest = { messageToDelete = null },
            confirmButton = {
                Button(
                    onClick = { onDeleteMessage(messageId); messageToDelete = null },
                    shape = shape,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text("Elimina") }
            },
            dismissButton = {
                TextButton(
                    onClick = { messageToDelete = null }
                ) { Text("Annulla") }
            },
            title = { Text("Elimina messaggio") },
            text = { Text("Vuoi eliminare questo messaggio dalla cronologia Telegram del bot?") },
            shape = RoundedCornerShape(28.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        )
    }

    // When the bot integration is disabled, render the local Explore Hub.
    if (!state.isBotEnabled) {
        // Local mode gets only the hub-related callbacks; the bot, sort and deletion callbacks are
        // not used on this path. Adding a folder only shows a toast pointing to Settings.
        LocalHubExplore(
            state = state,
            onPlayTrackInQueue = onPlayTrackInQueue,
            onQueueTracks = onQueueTracks,
            onHubSearchChange = onHubSearchChange,
            onHubSearchSubmit = onHubSearchSubmit,
            onRetry = onRetry,
            onAddFolder = {
                Toast.makeText(context, "Aggiungi cartelle dalle Impostazioni", Toast.LENGTH_SHORT).show()
            },
            onAlbumSelect = onAlbumSelect,
            onGenreSelect = onGenreSelect,
            onFilterClear = onFilterClear,
        )
        // Returning here keeps the bot list from being composed in local mode. The dialogs above
        // are composed before this point but appear only when a target has been set.
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The notice item is added only when showIntro is false.
        if (!showIntro) {
            item { ExploreNotice() }
        }

        item { ExploreHeader(state, onSearchSubmit, onSearchQueryChange) }

        if (state.suggestions.isNotEmpty()) {
            item { SuggestionsHeader() }
            // Suggestion rows are built by index with no key, so Compose matches them by position
            // when the list changes.
            items(state.suggestions.size) { SuggestionRow(state.suggestions[it], onSearchSubmit) }
        }

        // The status row appears only while the engine reports that auto-play is running, and it
        // reads the collected status text.
        if (isAutoPlaying) {
            item { AutoPlayStatus(autoPlayStatus, engine) }
        }

        item { AutoPlayToggle(onToggleAutoPlay, state) }

        // This branch follows the local autoPlay value, which is the negation of
        // state.autoPlayEnabled. One branch lists bot messages; the other shows settings and the
        // track catalog.
        if (autoPlay) {
            // Only the latest 25 bot messages are listed.
            val recentMessages = botMessages.take(25)
            if (recentMessages.isEmpty()) {
                item { EmptyBotMessages() }
            } else {
                item { BotMessagesHeader() }
                // The key is messageId. LazyColumn throws on duplicate keys, so each message ID in
                // the first 25 must be unique. Keys also let the list keep row state when messages
                // shift.
                items(recentMessages.size, key = { recentMessages[it].messageId }) { BotMessageRow(recentMessages[it], messageToDelete, engine, onDelete = { messageToDelete = it }) }
            }
        } else {
            item { AutoPlaySettings(state, showIntro, onAutoPlayChange) }
            item { SortOrderRow(sortOrder, onSortOrderChange) }
            // The empty placeholder is skipped while history is loading. An empty list during
            // loading then renders no rows instead of a false "empty catalog" message.
            if (state.botTracks.isEmpty() && !isLoadingHistory) {
                item { EmptyBotCatalog() }
            } else {
                // Rows are keyed by localId, which must be unique in botTracks for the same reason
                // as the message keys. The row's onDelete only stores the track for the
                // confirmation dialog and does not delete it directly.
                items(state.botTracks.size, key = { state.botTracks[it].localId }) { BotTrackRow(
                    state.botTracks[it], onPlayOrDownloadTrack, onEnqueueNext, context, onEnqueueLast, onAddToPlaylist, onDownloadTrack, trackToDelete, onDelete = { trackToDelete = it }
                )}
            }
        }
    }
}

@Composable
private fun ExploreNotice() { Unit }
@Composable
private fun ExploreHeader(state: ExploreUiState, onSearchSubmit: (String) -> Unit, onSearchQueryChange: (String) -> Unit) { Unit }
@Composable
private fun SuggestionsHeader() { Unit }
@Composable
private fun SuggestionRow(suggestion: SearchSuggestion, onPlay: (String) -> Unit) { Unit }
@Composable
private fun AutoPlayStatus(status: String?, engine: TdLibEngine) { Unit }
@Composable
private fun AutoPlayToggle(onToggleAutoPlay: (Boolean) -> Unit, state: ExploreUiState) { Unit }
@Composable
private fun AutoPlaySettings(state: ExploreUiState, showIntro: Boolean, onAutoPlayChange: (Boolean) -> Unit) { Unit }
@Composable
private fun SortOrderRow(sortOrder: TrackSortOrder, onSortOrderChange: (TrackSortOrder) -> Unit) { Unit }
@Composable
private fun EmptyBotCatalog() { Unit }
@Composable
private fun BotTrackRow(
    trackModel: TrackUiModel,
    onPlayOrDownloadTrack: (TrackUiModel) -> Unit,
    onEnqueueNext: (TrackUiModel) -> Unit,
    context: Context,
    onEnqueueLast: (TrackUiModel) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    onDownloadTrack: (TrackUiModel) -> Unit,
    trackToDelete: TrackUiModel?,
    onDelete: (TrackUiModel) -> Unit,
) { Unit }
@Composable
private fun EmptyBotMessages() { Unit }
@Composable
private fun BotMessagesHeader() { Unit }
@Composable
private fun BotMessageRow(message: BotMessageItem, messageToDelete: Long?, engine: TdLibEngine, onDelete: (Long) -> Unit) { Unit }

/*
 * Renders the button that starts indexing a Telegram channel. A click with non-blank input marks
 * indexing as running, sets the first progress text and launches indexTelegramChannel on the
 * caller's scope. All the MutableState holders are passed on, so the launched work and the dialog
 * read and write the same state.
 */
package xyz.ixberix.teletune.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.smart.ChannelMusicIndexer

@Composable
internal fun IndexTelegramChannelButton(
    scope: CoroutineScope,
    indexer: ChannelMusicIndexer,
    library: RoomMusicLibrary,
    onSuccess: (String) -> Unit,
    onDismiss: () -> Unit,
    channelInput: MutableState<String>,
    isIndexing: MutableState<Boolean>,
    progressText: MutableState<String>,
    playlistName: MutableState<String>,
) {
    // Enabled only for non-blank input while no run is active. The click handler repeats the blank
    // check, so a blank input never starts indexing.
    Button(
        onClick = {
            if (channelInput.value.isNotBlank()) {
                // Set before the launch so that on the next recomposition enabled turns false and
                // further clicks are blocked. Nothing in this composable clears the flag again.
                isIndexing.value = true
                progressText.value = "Risoluzione canale in corso..."
                // The coroutine lives as long as the supplied scope. The state holders are passed
                // by reference, so updates made there reach this UI.
                scope.launch {
                    indexTelegramChannel(
                        indexer = indexer,
                        library = library,
                        playlistName = playlistName,
                        channelInput = channelInput,
                        onSuccess = onSuccess,
                        onDismiss = onDismiss,
                        progressText = progressText,
                        isIndexing = isIndexing,
                    )
                }
            }
        },
        enabled = channelInput.value.isNotBlank() && !isIndexing.value,
        shape = RoundedCornerShape(16.dp),
    ) {
        IndexButtonLabel()
    }
}

package xyz.ixberix.teletune.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.smart.ChannelIndexProgress
import xyz.ixberix.teletune.smart.ChannelMusicIndexer

/** Indexes a Telegram channel's music into a new playlist. */
@Composable
fun IndexTelegramChannelDialog(
    indexer: ChannelMusicIndexer,
    library: RoomMusicLibrary,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val channelInput = remember { mutableStateOf("") }
    val playlistName = remember { mutableStateOf("") }
    val isIndexing = remember { mutableStateOf(false) }
    val progressText = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!isIndexing.value) onDismiss() },
        title = { Text("Importa da canale Telegram") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = channelInput.value,
                    onValueChange = { channelInput.value = it },
                    label = { Text("Canale (@nome o t.me/nome)") },
                    singleLine = true,
                    enabled = !isIndexing.value,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = playlistName.value,
                    onValueChange = { playlistName.value = it },
                    label = { Text("Nome playlist (facoltativo)") },
                    singleLine = true,
                    enabled = !isIndexing.value,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (isIndexing.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                if (progressText.value.isNotEmpty()) {
                    Text(progressText.value, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            IndexTelegramChannelButton(
                scope = scope,
                indexer = indexer,
                library = library,
                onSuccess = { message ->
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    onConfirm()
                },
                onDismiss = onDismiss,
                channelInput = channelInput,
                isIndexing = isIndexing,
                progressText = progressText,
                playlistName = playlistName,
            )
        },
        dismissButton = { IndexTelegramChannelCancelButton(onDismiss, isIndexing) },
    )
}

/** Runs the indexing, reporting each step in [progressText]; an error leaves the dialog open. */
internal suspend fun indexTelegramChannel(
    indexer: ChannelMusicIndexer,
    library: RoomMusicLibrary,
    playlistName: MutableState<String>,
    channelInput: MutableState<String>,
    onSuccess: (String) -> Unit,
    onDismiss: () -> Unit,
    progressText: MutableState<String>,
    isIndexing: MutableState<Boolean>,
) {
    indexer.indexChannelFlow(channelInput.value, library, playlistName.value).collect { progress ->
        when (progress) {
            is ChannelIndexProgress.ResolvingChannel -> progressText.value = "Risoluzione canale in corso..."
            is ChannelIndexProgress.FetchingMessages ->
                progressText.value = "${progress.channelTitle}: ${progress.discoveredTracksCount} brani trovati"
            is ChannelIndexProgress.Completed -> {
                isIndexing.value = false
                if (progress.createdPlaylist != null) {
                    // The toast needs the main thread, whichever thread the flow resumed on.
                    withContext(Dispatchers.Main) {
                        onSuccess("Playlist \"${progress.createdPlaylist.name}\" creata con ${progress.tracks.size} brani")
                    }
                } else {
                    progressText.value = "Nessun brano trovato in ${progress.channelTitle}"
                }
            }
            is ChannelIndexProgress.Error -> {
                isIndexing.value = false
                progressText.value = progress.message
            }
        }
    }
}

@Composable
internal fun IndexButtonLabel() {
    Text("Indicizza")
}

@Composable
internal fun CancelLabel() {
    Text("Annulla")
}

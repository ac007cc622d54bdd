package xyz.ixberix.teletune.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.domain.ExternalPlaylistItem
import xyz.ixberix.teletune.domain.ExternalPlaylistMetadata
import xyz.ixberix.teletune.domain.PlaylistImportState

/** Asks for the link of a Spotify or YouTube Music playlist. */
@Composable
fun PlaylistImportUrlDialog(onDismissRequest: () -> Unit, onConfirm: (String) -> Unit) {
    var url by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("Importa da link") },
        text = {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                label = { Text("Link della playlist (Spotify o YouTube Music)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = { Button(onClick = { onConfirm(url.trim()) }, enabled = url.isNotBlank()) { Text("Estrai") } },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text("Annulla") } },
    )
}

/** The extracted tracks, to select and import under a playlist name. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistImportSelectionSheet(
    metadata: ExternalPlaylistMetadata,
    sheetState: SheetState,
    onDismissRequest: () -> Unit,
    onConfirm: (String, List<ExternalPlaylistItem>) -> Unit,
) {
    var name by remember(metadata) { mutableStateOf(metadata.title) }
    val items = remember(metadata) { mutableStateOf(metadata.tracks) }
    val selected = items.value.filter { it.isSelected }
    ModalBottomSheet(onDismissRequest = onDismissRequest, sheetState = sheetState) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Importa playlist", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Nome playlist") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Text("${selected.size} di ${items.value.size} brani selezionati")
            LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(items.value.size, key = { items.value[it].id }) { index ->
                    PlaylistImportSelectionSheetItem(items.value, items)(this, index)
                }
            }
            Button(onClick = { onConfirm(name, selected) }, enabled = selected.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
                Text("Importa ${selected.size} brani")
            }
        }
    }
}

/** Checkbox, title and artist of one extracted track. */
@Composable
internal fun PlaylistItemContent(item: ExternalPlaylistItem, selectedItem: MutableState<List<ExternalPlaylistItem>>) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = item.isSelected,
            onCheckedChange = { checked -> selectedItem.value = selectedItem.value.map { if (it == item) it.copy(isSelected = checked) else it } },
        )
        Column(Modifier.weight(1f)) {
            Text(item.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(item.artist, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Progress of an import that resolves the tracks through the bot chat. */
@Composable
fun PlaylistImportProgressDialog(importState: PlaylistImportState.Importing, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Importazione in corso") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${importState.processedIndex} di ${importState.totalSelected}: ${importState.currentTrackTitle}")
                LinearProgressIndicator(progress = { importState.progressRatio }, modifier = Modifier.fillMaxWidth())
                Text("Trovati ${importState.matchedTracksCount} • Mancanti ${importState.unmatchedTracksCount}")
            }
        },
        confirmButton = { TextButton(onClick = onCancel) { Text("Annulla") } },
    )
}

/** How many tracks were found and which ones are missing. */
@Composable
fun PlaylistImportSummaryDialog(importState: PlaylistImportState.Completed, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Importazione completata") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("\"${importState.playlistName}\": trovati ${importState.importedTracks.size} brani su ${importState.totalRequested}")
                if (importState.unmatchedTracks.isNotEmpty()) {
                    Text("Non trovati:", fontWeight = FontWeight.Bold)
                    importState.unmatchedTracks.forEach { Text("${it.artist} - ${it.title}", style = MaterialTheme.typography.bodySmall) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Chiudi") } },
    )
}

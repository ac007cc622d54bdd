/*
 * Building blocks of the playlist screens: a dialog that collects a new playlist's name and
 * palette colour, the header row of action buttons, one playlist row, the header of a playlist's
 * detail view, and the empty-playlist view. Apart from the dialog's local inputs they hold no data
 * of their own. Every action is reported through the callbacks the caller passes in.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.data.PlaylistEntity
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.formatSeconds
import xyz.ixberix.teletune.ui.components.EmptyStateView
import xyz.ixberix.teletune.ui.components.TrackUiModel
import xyz.ixberix.teletune.ui.theme.MemphisPaletteColors
import xyz.ixberix.teletune.ui.theme.parseHexColor

/** Name and colour of a new playlist. */
@Composable
fun CreatePlaylistDialog(onDismissRequest: () -> Unit, onCreateRequest: (String, String) -> Unit) {
    // Both inputs are remembered locally, starting with an empty name and the first palette
    // colour. They reset only when the dialog leaves composition.
    var name by remember { mutableStateOf("") }
    var colorHex by remember { mutableStateOf(MemphisPaletteColors.first()) }
    // Crea is enabled only for a non-blank name and sends it trimmed, so "  Rock " becomes "Rock",
    // together with the chosen hex string. Both the Annulla button and dismissing the dialog call
    // onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("Nuova playlist") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    label = { Text("Nome playlist") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each palette entry becomes a 32 dp circle that a tap selects. The selected
                    // circle gets a 3 dp onSurface border and the others a zero-width one.
                    MemphisPaletteColors.forEach { hex ->
                        Box(
                            modifier = Modifier.size(32.dp).clip(CircleShape).background(parseHexColor(hex))
                                .border(if (hex == colorHex) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                .clickable { colorHex = hex },
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { onCreateRequest(name.trim(), colorHex) }, enabled = name.isNotBlank()) { Text("Crea") }
        },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text("Annulla") } },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PlaylistsHeader(onCreate: () -> Unit, onImportUrl: () -> Unit, onIndex: () -> Unit) {
    // FlowRow wraps the action buttons onto a new line when the width runs out. onIndex is wired
    // to the channel import button.
    FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PlaylistActionButtons(onCreateClick = onCreate, onImportUrlClick = onImportUrl, onImportChannelClick = onIndex)
    }
}

/** Colour mark, name and a delete button of one playlist row. */
@Composable
internal fun PlaylistRowContent(accent: Color, playlist: PlaylistEntity, onDelete: () -> Unit) {
    Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(accent),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is black whatever the theme, because it sits on the playlist's accent
            // colour.
            Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = null, tint = Color.Black)
        }
        Spacer(Modifier.width(12.dp))
        // A weight of 1f lets the name take the remaining width, which keeps the delete button at
        // the end of the row.
        Text(playlist.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
        IconButton(onClick = onDelete) {
            // The description includes the playlist name, so a screen reader can tell the delete
            // buttons of different rows apart.
            Icon(Icons.Filled.Delete, contentDescription = "Elimina ${playlist.name}")
        }
    }
}

/**
 * tracks drives the count and domainQueue drives the play actions. The caller passes them as
 * separate lists.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PlaylistDetailHeader(
    tracks: List<TrackUiModel>,
    accentColor: Color,
    playlist: PlaylistEntity,
    totalDurationSeconds: Long,
    onPlayTrack: (Track, List<Track>) -> Unit,
    domainQueue: List<Track>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(width = 48.dp, height = 6.dp).clip(CircleShape).background(accentColor))
        Text(playlist.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The caller computes the total duration and passes it in as seconds.
        Text(
            "${tracks.size} brani • ${formatSeconds(totalDurationSeconds)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // With an empty domainQueue the play actions are hidden, leaving only the bar, the name
        // and the count.
        if (domainQueue.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlaylistDetailTrackActions(onPlayTrack = onPlayTrack, domainTracks = domainQueue)
            }
        }
    }
}

/**
 * Shown when a playlist has no tracks. It points the user to adding tracks from the Libreria and
 * Esplora screens.
 */
@Composable
internal fun NoTracksFoundItem() {
    EmptyStateView(
        icon = Icons.AutoMirrored.Filled.QueueMusic,
        title = "Playlist vuota",
        description = "Aggiungi brani dalla Libreria o da Esplora con \"Aggiungi a playlist\".",
    )
}

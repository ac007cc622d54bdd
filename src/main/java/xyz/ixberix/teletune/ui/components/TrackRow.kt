/*
 * Draws one track as a tappable card: the whole card calls onPlay, while an overflow button opens
 * a menu whose entries each call one of the other callbacks. The only state held here is whether
 * that menu is open. Everything shown comes from the TrackUiModel: the card color, the playing
 * icon, the artwork, the text and the optional download bar. The delete entry appears only when
 * the caller passes onDeleteMetadata, and the bar only while model.downloadProgress is non-null.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * One track of a list: a tap plays it; the menu plays it, queues it, adds it to a playlist or
 * removes its downloaded copy.
 */
@Composable
fun TrackRow(
    model: TrackUiModel,
    onPlay: () -> Unit,
    onPlayOther: () -> Unit,
    onEnqueueNext: () -> Unit,
    onEnqueueLast: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDeleteMetadata: (() -> Unit)? = null,
) {
    // Remembered per row, so each row keeps its own menu open or closed across recompositions; it
    // starts closed.
    var menuOpen by remember { mutableStateOf(false) }
    // The current track is marked with the primary container at 55% opacity; every other row uses
    // the plain surface container.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onPlay),
        shape = RoundedCornerShape(16.dp),
        color = if (model.isCurrentTrack) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)
        else MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column {
            Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // A Box stacks its children in order, so the artwork is drawn over the icon, and
                // the icon stays visible when there is no artwork URL.
                Box(
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows an equalizer glyph while the model reports playing, otherwise a note.
                    Icon(
                        if (model.isPlaying) Icons.Filled.GraphicEq else Icons.Filled.MusicNote,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    if (model.artworkUrl != null) {
                        AsyncImage(model = model.artworkUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(44.dp))
                    }
                }
                Spacer(Modifier.width(12.dp))
                // Weight 1 gives the text all the width left after the 44 dp thumbnail and the 12
                // dp gap, which keeps the menu button at the end of the row; long text is cut with
                // an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(
                        model.title,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = if (model.isCurrentTrack) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        "${model.artist} • ${model.durationFormatted}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "Altre azioni per ${model.title}")
                    }
                    // Every entry first sets menuOpen to false and then runs its callback, so the
                    // menu is already closed when the action starts.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text("Riproduci") }, onClick = { menuOpen = false; onPlayOther() })
                        DropdownMenuItem(text = { Text("Riproduci dopo") }, onClick = { menuOpen = false; onEnqueueNext() })
                        DropdownMenuItem(text = { Text("Aggiungi in coda") }, onClick = { menuOpen = false; onEnqueueLast() })
                        DropdownMenuItem(text = { Text("Aggiungi a playlist") }, onClick = { menuOpen = false; onAddToPlaylist() })
                        // The removal entry exists only when a handler is given; with the default
                        // null the menu has four entries.
                        if (onDeleteMetadata != null) {
                            DropdownMenuItem(text = { Text("Rimuovi download") }, onClick = { menuOpen = false; onDeleteMetadata() })
                        }
                    }
                }
            }
            // A null progress hides the bar; otherwise it spans the full width below the row.
            model.downloadProgress?.let { progress ->
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

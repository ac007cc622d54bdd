/*
 * Draws one row of a playlist's track list. The row shows a badge with the track number or a
 * playing indicator, then the title and the artist with the duration, a play/pause button, and
 * buttons to move the track up or down or mark it for removal. The row keeps no state of its own.
 * The caller supplies the position, the list and both playing flags, and every action goes back
 * out through the callbacks or through the shared trackToRemoveFromPlaylist holder, which the row
 * only writes to. Tapping the text column and tapping the play button both run the same branch.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.formatSeconds
import xyz.ixberix.teletune.ui.components.TrackUiModel

/**
 * index is zero-based into tracks. isThisTrackPlaying and isCurrentTrack are separate flags. A
 * track that is current but paused shows its number and a play icon, while its title stays in the
 * primary colour and a tap toggles playback instead of restarting it.
 */
@Composable
internal fun PlaylistDetailTrackRow(
    index: Int,
    tracks: List<TrackUiModel>,
    domainTracks: List<Track>,
    isThisTrackPlaying: Boolean,
    isCurrentTrack: Boolean,
    trackUi: TrackUiModel,
    trackToRemoveFromPlaylist: MutableState<Track?>,
    onMoveTrack: (Int, Int) -> Unit,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onTogglePlayPause: () -> Unit,
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(
                        if (isThisTrackPlaying) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.surfaceContainerHigh
                        }
                    ),
            contentAlignment = Alignment.Center
        ) {
            // While the track plays, an equalizer icon replaces the number. Otherwise the badge
            // shows index + 1, so index 0 shows "1".
            if (isThisTrackPlaying) {
                Icon(
                    imageVector = Icons.Default.GraphicEq,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            } else {
                Text(
                    text = "${index + 1}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f).clickable {
                if (isCurrentTrack) {
                    onTogglePlayPause()
                } else {
                    onPlayTrack(trackUi.domainTrack, domainTracks)
                }
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = trackUi.title,
                color = if (isCurrentTrack) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null duration counts as 0, so an unknown or zero duration adds no suffix and the
            // line shows only the artist. A positive value adds " • " followed by formatSeconds of
            // that value.
            val durationLabel =
                if ((trackUi.durationSeconds ?: 0L) > 0L) " • ${formatSeconds(trackUi.durationSeconds ?: 0L)}" else ""
            Text(
                text = trackUi.artist + durationLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Uses the same branch as the column's click, so tapping either target does the same
        // thing.
        IconButton(onClick = {
            if (isCurrentTrack) {
                onTogglePlayPause()
            } else {
                onPlayTrack(trackUi.domainTrack, domainTracks)
            }
        },
            modifier = Modifier.clip(CircleShape).background(if(isThisTrackPlaying) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primaryContainer).size(34.dp),
        ) {
            Icon(
                imageVector = if (isThisTrackPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = null,
                tint = if (isThisTrackPlaying) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // The move buttons below check the bounds twice, once in enabled and once inside onClick.
        // Up is disabled at index 0 and down at tracks.size - 1. In a list of 3, index 2 can only
        // move up, through onMoveTrack(2, 1). A single track disables both. The remove button only
        // stores the track in trackToRemoveFromPlaylist, and nothing in this row removes it.
        Spacer(Modifier.width(4.dp))
        // Move up
        IconButton(
            onClick = { if (index > 0) onMoveTrack(index, index - 1) },
            modifier = Modifier.size(32.dp),
            enabled = index > 0,
        ) { MoveUpIcon(index) }
        // Move down
        IconButton(
            onClick = { if (index < tracks.size - 1) onMoveTrack(index, index + 1) },
            modifier = Modifier.size(32.dp),
            enabled = index < tracks.size - 1,
        ) { MoveDownIcon(index, tracks) }
        // Remove from playlist
        IconButton(
            onClick = { trackToRemoveFromPlaylist.value = trackUi.domainTrack },
            modifier = Modifier.size(32.dp),
        ) { removeFromPlaylistIcon() }
    }
}

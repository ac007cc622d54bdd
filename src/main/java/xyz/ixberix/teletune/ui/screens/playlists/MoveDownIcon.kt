/*
 * Draws the down arrow used to move a playlist track. When the track cannot move any lower, the
 * arrow is faded to 35% alpha.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import xyz.ixberix.teletune.ui.components.TrackUiModel

@Composable
internal fun MoveDownIcon(index: Int, tracks: List<TrackUiModel>) {
    // Only the tint depends on position, and this icon handles no clicks. For example, with 5
    // tracks index 4 fails 4 < 4 and is faded, while index 3 is drawn at full strength. With an
    // empty list, size - 1 is -1, so every index is faded.
    Icon(
        imageVector = Icons.Default.ArrowDownward,
        contentDescription = "Sposta sotto",
        modifier = Modifier.size(18.dp),
        // Dimmed when the track is already the last one
        tint = if (index < tracks.size - 1) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurfaceVariant.copy(
            alpha = 0.35f
        )
    )
}

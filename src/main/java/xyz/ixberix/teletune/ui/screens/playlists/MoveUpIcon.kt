/*
 * Draws the up arrow used to move a playlist track and fades it at the top of the list. It needs
 * only the index, because the top position is always 0.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun MoveUpIcon(index: Int) {
    // Index 0 fails index > 0 and is drawn at 35% alpha. Index 1 and higher use the full
    // onSurfaceVariant, and a negative index would also be faded.
    Icon(
        imageVector = Icons.Default.ArrowUpward,
        contentDescription = "Sposta sopra",
        modifier = Modifier.size(18.dp),
        // Dimmed when the track is already the first one
        tint = if (index > 0) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurfaceVariant.copy(
            alpha = 0.35f
        )
    )
}

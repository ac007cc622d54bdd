/*
 * Draws the mini player's track indicator from its UI state: a progress spinner while buffering,
 * otherwise a play or pause icon.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ModernMiniPlayerTrackIcon(
    trackState: MiniPlayerUiState,
) {
    // Buffering is checked first, so the spinner replaces the icon even when isPlaying is true.
    if (trackState.isBuffering) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        // The icon shows the action a tap would take: Pause while playing, PlayArrow otherwise,
        // with a matching content description.
        Icon(
            imageVector = if (trackState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (trackState.isPlaying) "Metti in pausa" else "Riproduci",
            modifier = Modifier.size(24.dp),
        )
    }
}

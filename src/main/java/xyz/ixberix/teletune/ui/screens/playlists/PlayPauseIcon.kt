/*
 * Renders a play or pause glyph as an object that implements a plain composable lambda, so an
 * instance can serve as slot content. The single flag picks the icon, its Italian accessibility
 * label and its tint together, so the three always agree.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class PlayPauseIcon(
    private val isThisTrackPlaying: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both tints are Material 3 foreground roles. onPrimary is used while playing and is meant
        // for a primary background, while onPrimaryContainer is used otherwise and is meant for a
        // primaryContainer background.
        Icon(
            imageVector = if (isThisTrackPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = if (isThisTrackPlaying) "Pausa" else "Riproduci",
            modifier = Modifier.size(18.dp),
            tint = if (isThisTrackPlaying) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onPrimaryContainer
        )
    }

}

/*
 * Holds the bold "Elimina Playlist" title colored onSurface, read from MaterialTheme at each
 * composition so it follows the active color scheme.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@JvmField
internal val deletePlaylistTitle: @Composable () -> Unit = {
    Text(
        text = "Elimina Playlist",
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold
    )
}

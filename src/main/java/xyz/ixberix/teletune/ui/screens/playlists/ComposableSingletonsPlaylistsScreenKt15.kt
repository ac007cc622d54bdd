package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Colors come from MaterialTheme at composition, so the title follows the active theme.
 */
@kotlin.jvm.JvmField
internal val deletePlaylistTitle: @Composable () -> Unit = {
    androidx.compose.material3.Text(
        text = "Elimina Playlist",
        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold
    )
}

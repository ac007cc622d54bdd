/*
 * Fills a lazy list slot with the empty-state view shown when no playlists exist. Creating a
 * playlist is the main action and importing from a link is the secondary one.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.runtime.Composable
import xyz.ixberix.teletune.ui.components.EmptyStateView

// --- Private composables ---

@Composable
internal fun LazyItemScope.PlaylistEmptyItem(
    onCreateClick: () -> Unit,
    onImportUrlClick: () -> Unit
) {
    // Both click handlers are forwarded exactly as received, and all the Italian texts are fixed
    // literals rather than string resources.
    EmptyStateView(
        icon = Icons.AutoMirrored.Filled.QueueMusic,
        title = "Nessuna playlist creata",
        description = "Crea una playlist personalizzata o importa brani da Spotify, YouTube Music o Telegram.",
        actionText = "Crea Nuova Playlist",
        onActionClick = onCreateClick,
        secondaryActionText = "Importa da Link (Spotify/YT)",
        onSecondaryActionClick = onImportUrlClick
    )
}

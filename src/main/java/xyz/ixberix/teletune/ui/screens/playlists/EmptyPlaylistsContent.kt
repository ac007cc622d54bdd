/*
 * Supplies the placeholder shown when there are no playlists. It is an object that implements a
 * composable lambda with a LazyItemScope receiver, so an instance can be passed directly where a
 * lazy list expects item content. Both constructor callbacks go unchanged to EmptyStateView.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.runtime.Composable

import xyz.ixberix.teletune.ui.components.EmptyStateView

private class EmptyPlaylistsContent(
    private val onCreateClick: () -> Unit,
    private val onImportUrlClick: () -> Unit
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // The primary label and callback are for creating a playlist and the secondary pair is for
        // importing a link, so swapping the constructor arguments would attach each action to the
        // wrong button.
        EmptyStateView(
            icon = Icons.AutoMirrored.Filled.QueueMusic,
            title = "Nessuna playlist creata",
            description = "Crea una playlist personalizzata o importa brani da Spotify, YouTube Music o Telegram.",
            actionLabel = "Crea Nuova Playlist",
            onAction = onCreateClick,
            secondaryLabel = "Importa da Link (Spotify/YT)",
            onSecondaryAction = onImportUrlClick
        )
    }

}

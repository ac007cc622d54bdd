/*
 * Draws one playlist as a full-width, rounded card on the surface-container color, and tapping
 * anywhere on it calls onOpenPlaylist with that playlist. The accent color parsed from the
 * playlist's hex value and the delete callback are passed to PlaylistRowContent for the row's
 * contents.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.data.PlaylistEntity
import xyz.ixberix.teletune.ui.theme.parseHexColor

/**
 * One row of the playlist list; a tap opens the playlist.
 */
@Composable
internal fun PlaylistRow(
    playlist: PlaylistEntity,
    index: Int,
    onOpenPlaylist: (PlaylistEntity) -> Unit,
    onDelete: () -> Unit,
) {
    val accent = parseHexColor(playlist.colorHex)
    // The click lambda is remembered with the callback and the playlist as keys, so a new lambda
    // is built only when one of them changes.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(
            onClick = remember(onOpenPlaylist, playlist) { { onOpenPlaylist(playlist) } },
        ),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        PlaylistRowContent(accent, playlist, onDelete)
    }
}

package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.data.PlaylistEntity
import xyz.ixberix.teletune.ui.theme.parseHexColor

/**
 * Item content for a lazy list: index must be a valid position in items, so the list's item count
 * has to equal items.size or the lookup throws.
 */
internal class PlaylistListItem(
    private val items: List<PlaylistEntity>,
    private val onOpenPlaylist: (PlaylistEntity) -> Unit,
    private val playlistToDelete: MutableState<PlaylistEntity?>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val playlist = items[index]
        val accent = parseHexColor(playlist.colorHex)
        // The click lambda is remembered per callback and playlist, so recomposition reuses it
        // until either one changes.
        Surface(
            modifier = Modifier.fillMaxWidth().clickable(
                onClick = remember(onOpenPlaylist, playlist) { { onOpenPlaylist(playlist) } },
            ),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            PlaylistRowContent(accent, playlist, playlistToDelete)
        }
    }
}

package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import xyz.ixberix.teletune.data.PlaylistEntity
import xyz.ixberix.teletune.domain.Track

/**
 * Packages a LazyListScope builder as a function object. The constructor captures the playlist
 * items, a playlist entity with its id and track count, its tracks, the play, remove and rename
 * callbacks, and the editing state. Invoke passes all of them, with the given list scope last, to
 * playlistsLambda19. That function fills in the list content.
 */
internal class PlaylistsScreenLambda19(
    private val items: List<PlaylistWithCount?>,
    private val onPlayAll: () -> Unit,
    private val playlistId: Long,
    private val playlist: PlaylistEntity,
    private val trackCount: Long,
    private val onTrackPlay: (Track, List<Track>) -> Unit,
    private val tracks: List<TrackEntity?>,
    private val onRemove: () -> Unit,
    private val onRename: (Long, String) -> Unit,
    private val editingState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope): Unit =
        playlistsLambda19(
            items,
            onPlayAll,
            playlistId,
            playlist,
            trackCount,
            onTrackPlay,
            tracks,
            onRemove,
            onRename,
            editingState,
            listScope,
        )
}

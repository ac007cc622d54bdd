/*
 * Runs one playlist import. The resolver's resolveAndImport flow receives the playlist name, the
 * selected tracks, the library and the engine. Each state it emits is written into the shared
 * activeImportState through an ActiveImportStateCollector.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.domain.ExternalPlaylistItem
import xyz.ixberix.teletune.domain.PlaylistImportState
import xyz.ixberix.teletune.importer.DefaultPlaylistBatchResolver
import xyz.ixberix.teletune.telegram.TdLibEngine

internal class PlaylistImportTask(
    private val playlistBatchResolver: DefaultPlaylistBatchResolver,
    private val plName: String,
    private val selectedTracks: List<ExternalPlaylistItem>,
    private val library: RoomMusicLibrary,
    private val engine: TdLibEngine,
    private val activeImportState: MutableState<PlaylistImportState?>,
) {

    /**
     * Suspends for the whole import, because collect returns only once the flow completes. An
     * exception thrown by the flow propagates to the caller.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        playlistBatchResolver
            .resolveAndImport(
                playlistName = plName,
                items = selectedTracks,
                library = library,
                engine = engine,
            ).collect(ActiveImportStateCollector(activeImportState))
    }
}

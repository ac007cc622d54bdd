package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.importer.DefaultPlaylistBatchResolver
import xyz.ixberix.teletune.telegram.TdLibEngine

/**
 * Wraps a (String, List<Tracklist>) callback as an object. The constructor captures a coroutine
 * scope, three mutable states, the resolver, the library and the engine. Each invoke forwards all
 * of these, followed by the name and tracklists, to playlistsLambda13. It adds no logic of its
 * own, so behaviour changes belong in that function.
 */
internal class PlaylistsScreenLambda13(
    private val scope: CoroutineScope,
    private val namesState: MutableState<String>,
    private val selectedState: MutableState<Set<String>>,
    private val resolver: DefaultPlaylistBatchResolver,
    private val library: RoomMusicLibrary,
    private val engine: TdLibEngine,
    private val importingState: MutableState<Boolean>,
) : (String, List<Tracklist>) -> Unit {
    override fun invoke(
        name: String,
        tracklists: List<Tracklist>,
    ): Unit = playlistsLambda13(scope, namesState, selectedState, resolver, library, engine, importingState, name, tracklists)
}

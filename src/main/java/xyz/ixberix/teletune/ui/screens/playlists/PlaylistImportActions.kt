package xyz.ixberix.teletune.ui.screens.playlists

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.domain.ExternalPlaylistItem
import xyz.ixberix.teletune.domain.ExternalPlaylistMetadata
import xyz.ixberix.teletune.domain.PlaylistImportState
import xyz.ixberix.teletune.importer.CompositePlaylistExtractor
import xyz.ixberix.teletune.importer.DefaultPlaylistBatchResolver
import xyz.ixberix.teletune.telegram.TdLibEngine

/** A state whose writes are handed to a callback, so the tasks below report to the screen. */
private class ReportingState<T>(initial: T, private val report: (T) -> Unit) : MutableState<T> {
    override var value: T = initial
        set(value) {
            field = value
            // The screen's state is written on the main thread, whichever thread the task resumed on.
            if (Looper.myLooper() == Looper.getMainLooper()) report(value)
            else Handler(Looper.getMainLooper()).post { report(value) }
        }

    override fun component1(): T = value

    override fun component2(): (T) -> Unit = { value = it }
}

/** Reads the playlist behind [url] (see [UrlExtractionTask]). */
internal suspend fun extractPlaylist(
    extractor: CompositePlaylistExtractor,
    url: String,
    context: Context,
    showLoading: (Boolean) -> Unit,
    extractedMeta: (ExternalPlaylistMetadata?) -> Unit,
    showUrl: (Boolean) -> Unit,
) = coroutineScope {
    UrlExtractionTask(extractor, url, context, ReportingState(false, showLoading), ReportingState(null, extractedMeta), ReportingState(true, showUrl))(this)
}

/** Imports the selected tracks into a new playlist (see [PlaylistImportTask]). */
internal suspend fun executeImport(
    confirmedName: String,
    selectedTracks: List<ExternalPlaylistItem>,
    playlistBatchResolver: DefaultPlaylistBatchResolver,
    library: RoomMusicLibrary,
    engine: TdLibEngine,
    onStateChanged: (PlaylistImportState) -> Unit,
) = coroutineScope {
    PlaylistImportTask(
        playlistBatchResolver, confirmedName, selectedTracks, library, engine,
        ReportingState<PlaylistImportState?>(null) { state -> state?.let(onStateChanged) },
    )(this)
}

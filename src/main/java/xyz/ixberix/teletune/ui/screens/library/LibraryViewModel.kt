/*
 * Turns the library's offline tracks into screen state and passes play, queue and removal actions
 * on to the audio player. A single collector started in init combines the stored tracks, the
 * search text, the sort order and the player's current track and playing flag, and it rebuilds the
 * whole state each time any of them emits. The command methods read the last published filtered
 * list, so playback queues exactly the subset and order the user currently sees. The search and
 * sort setters only push values into their flows, and the collector does the rest.
 */
package xyz.ixberix.teletune.ui.screens.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.formatSeconds
import xyz.ixberix.teletune.domain.isSameTrackAs
import xyz.ixberix.teletune.player.AudioPlayer
import xyz.ixberix.teletune.ui.components.TrackAvailabilityStatus
import xyz.ixberix.teletune.ui.components.TrackUiModel

class LibraryViewModel(
    private val library: RoomMusicLibrary,
    private val audioPlayer: AudioPlayer
) : ViewModel() {

    /**
     * These state flows hold a value from the start, so they never hold back the combine below,
     * and an empty query means no filtering.
     */
    private val _searchQuery = MutableStateFlow("")
    private val _sortOrder = MutableStateFlow(TrackSortOrder.RECENT)
    /**
     * Until the first combined result arrives, observers see a default LibraryUiState.
     */
    private val _uiState = MutableStateFlow(LibraryUiState())

    val uiState: StateFlow<LibraryUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            combine(
                library.observeOfflineTracks(),
                _searchQuery,
                _sortOrder,
                audioPlayer.currentTrack,
                audioPlayer.isPlaying
            ) { tracks, query, order, current, isPlaying ->
                val totalSize = tracks.sumOf { track ->
                    track.fileSizeBytes ?: track.retainedPath?.let { File(it).length() } ?: 0L
                }

                // Apply search filter
                val searched = if (query.isBlank()) {
                    tracks
                } else {
                    // Matches the title or artist case-insensitively, and a track with no artist
                    // can match only by title. For example, the query "beat" keeps a track titled
                    // "Beat It" and one by the artist "The Beatles".
                    tracks.filter { track ->
                        track.title.contains(query, ignoreCase = true) ||
                                (track.artist?.contains(query, ignoreCase = true) == true)
                    }
                }

                // Apply sort
                val sorted = when (order) {
                    // RECENT keeps whatever order the library flow delivers.
                    TrackSortOrder.RECENT -> searched
                    // Tracks never played count as 0 and sink to the end, and ties go to the
                    // higher localId first.
                    TrackSortOrder.LAST_PLAYED -> searched.sortedWith(
                        compareByDescending<Track> { it.lastPlayedEpochMs ?: 0L }
                            .thenByDescending { it.localId }
                    )
                    // Lowercasing keeps "apple" and "Apple" together instead of sorting capitals
                    // first.
                    TrackSortOrder.TITLE_AZ -> searched.sortedBy { it.title.lowercase() }
                    // A missing artist sorts as an empty string, so those tracks come first.
                    TrackSortOrder.ARTIST_AZ -> searched.sortedBy { (it.artist ?: "").lowercase() }
                    // Longest comes first, and an unknown duration counts as 0 and goes last.
                    TrackSortOrder.DURATION -> searched.sortedByDescending { it.durationSeconds ?: 0L }
                    // Largest comes first, using the same size fallback as the total above.
                    TrackSortOrder.SIZE -> searched.sortedByDescending {
                        it.fileSizeBytes ?: it.retainedPath?.let { p -> File(p).length() } ?: 0L
                    }
                }

                // Only this list has search and sort applied. isPlaying is true only for the
                // current track while the player is playing.
                val filteredTracksUi = sorted.map { track ->
                    val isCurrentTrack = track.isSameTrackAs(current)
                    TrackUiModel(
                        localId = track.localId,
                        telegramFileId = track.telegramFileId,
                        title = track.title,
                        artist = track.artist ?: "Artista sconosciuto",
                        album = track.album,
                        durationFormatted = formatSeconds(track.durationSeconds ?: 0L),
                        durationSeconds = track.durationSeconds,
                        artworkUrl = track.artworkUrl,
                        availabilityStatus = TrackAvailabilityStatus.AVAILABLE_OFFLINE,
                        isCurrentTrack = isCurrentTrack,
                        isPlaying = isCurrentTrack && isPlaying,
                        domainTrack = track
                    )
                }

                // The same mapping runs over the unfiltered list, so allTracks keeps the library
                // order whatever the query or sort.
                val allTracksUi = tracks.map { track ->
                    val isCurrentTrack = track.isSameTrackAs(current)
                    TrackUiModel(
                        localId = track.localId,
                        telegramFileId = track.telegramFileId,
                        title = track.title,
                        artist = track.artist ?: "Artista sconosciuto",
                        album = track.album,
                        durationFormatted = formatSeconds(track.durationSeconds ?: 0L),
                        durationSeconds = track.durationSeconds,
                        artworkUrl = track.artworkUrl,
                        availabilityStatus = TrackAvailabilityStatus.AVAILABLE_OFFLINE,
                        isCurrentTrack = isCurrentTrack,
                        isPlaying = isCurrentTrack && isPlaying,
                        domainTrack = track
                    )
                }

                // The arguments are positional, so their order must follow the LibraryUiState
                // constructor.
                LibraryUiState(
                    allTracksUi,
                    filteredTracksUi,
                    query,
                    order,
                    totalSize,
                    false
                )
            }.collect { newState ->
                _uiState.value = newState
            }
        }
    }

    fun onSearchQueryChange(query: String) {
        _searchQuery.value = query
    }

    fun onSortOrderChange(order: TrackSortOrder) {
        _sortOrder.value = order
    }

    fun playTrack(track: TrackUiModel) {
        // The queue given to the player is the visible filtered list. Both the playing case and
        // the current-but-paused case toggle, so tapping the current track pauses or resumes it
        // rather than restarting it. Any other track starts within that queue.
        val tracks = _uiState.value.filteredTracks.map { it.domainTrack }
        if (track.isPlaying) {
            audioPlayer.togglePlayPause()
        } else if (track.isCurrentTrack) {
            audioPlayer.togglePlayPause()
        } else {
            audioPlayer.play(track.domainTrack, tracks)
        }
    }

    fun playAll(shuffled: Boolean = false) {
        val tracks = _uiState.value.filteredTracks.map { it.domainTrack }
        // Nothing happens when the filter leaves no tracks.
        if (tracks.isNotEmpty()) {
            if (shuffled) {
                audioPlayer.playShuffled(tracks)
            } else {
                // Shuffle is switched off first so that playback runs through the visible list in
                // order from its first track.
                audioPlayer.shuffleMode = false
                audioPlayer.play(tracks.first(), tracks)
            }
        }
    }

    fun enqueueNext(track: TrackUiModel) {
        audioPlayer.enqueueNext(track.domainTrack)
    }

    fun enqueueLast(track: TrackUiModel) {
        audioPlayer.enqueueLast(track.domainTrack)
    }

    fun removeOfflineCopy(track: TrackUiModel) {
        viewModelScope.launch {
            library.removeOfflineCopy(track.localId)
            // Replace the queued entry with the refreshed library track.
            val onlineTrack = library.getTrack(track.localId)
            // If the track no longer exists in the library, the queue is left as it is.
            if (onlineTrack != null) {
                audioPlayer.replaceQueueTrack(onlineTrack)
            }
        }
    }

    class Factory(
        private val library: RoomMusicLibrary,
        private val audioPlayer: AudioPlayer
    ) : ViewModelProvider.Factory {
        /**
         * Returns a LibraryViewModel for whatever modelClass is requested, passing in the library
         * and player this factory holds.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return LibraryViewModel(library, audioPlayer) as T
        }
    }
}

/*
 * Keeps the playlist screen's state: all playlists, the selected one, and its tracks turned into
 * UI rows that mark the track now playing. Two coroutines started in init run for the ViewModel's
 * lifetime, and each writes its own fields of one shared state flow. Both read the
 * selected-playlist flow, so selecting, creating or deleting a playlist refreshes the track list.
 * Edits go to the library or download coordinator and come back through the library's flows, not
 * through direct state writes. Playback calls are passed on to the audio player.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.data.PlaylistEntity
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.formatSeconds
import xyz.ixberix.teletune.domain.isSameTrackAs
import xyz.ixberix.teletune.download.TrackDownloadCoordinator
import xyz.ixberix.teletune.player.AudioPlayer
import xyz.ixberix.teletune.ui.components.TrackAvailabilityStatus
import xyz.ixberix.teletune.ui.components.TrackUiModel

@OptIn(ExperimentalCoroutinesApi::class)
class PlaylistsViewModel(
    private val library: RoomMusicLibrary,
    private val audioPlayer: AudioPlayer,
    private val downloadCoordinator: TrackDownloadCoordinator,
) : ViewModel() {

    /**
     * The one source of selection; both init pipelines read it, and the public state only mirrors
     * it.
     */
    private val _selectedPlaylist = MutableStateFlow<PlaylistEntity?>(null)
    private val _uiState = MutableStateFlow(PlaylistsUiState())
    val uiState: StateFlow<PlaylistsUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Only playlists and selectedPlaylist are written here; collect with an empty body
            // just keeps the combine running.
            combine(library.observePlaylists(), _selectedPlaylist) { playlists, selected ->
                _uiState.update { it.copy(playlists = playlists, selectedPlaylist = selected) }
            }.collect { }
        }

        viewModelScope.launch {
            // flatMapLatest drops the old playlist's track query whenever the selection changes,
            // and a null selection yields an empty list.
            combine(
                _selectedPlaylist.flatMapLatest { playlist ->
                    if (playlist == null) flowOf(emptyList())
                    else library.observePlaylistTracks(playlist.id)
                },
                combine(audioPlayer.currentTrack, audioPlayer.isPlaying) { track, isPlaying -> track to isPlaying },
            ) { tracks, (currentTrack, isPlaying) ->
                val uiModels = tracks.map { track ->
                    val isCurrent = track.isSameTrackAs(currentTrack)
                    // Every row is marked available offline with no download progress. isPlaying
                    // is true only for the current track while the player is playing, so a paused
                    // current track is shown as current but not playing.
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
                        downloadProgress = null,
                        isCurrentTrack = isCurrent,
                        isPlaying = isCurrent && isPlaying,
                        domainTrack = track,
                    )
                }
                // Only the track list is written, so this update cannot overwrite the playlists or
                // selection set by the first pipeline.
                _uiState.update { it.copy(selectedPlaylistTracks = uiModels) }
            }.collect { }
        }
    }

    fun onSelectPlaylist(playlist: PlaylistEntity?) {
        _selectedPlaylist.value = playlist
    }

    fun onCreatePlaylist(name: String, colorHex: String, onCreated: ((PlaylistEntity) -> Unit)? = null) {
        viewModelScope.launch {
            val created = library.createPlaylist(name, colorHex)
            // Selecting the new playlist starts its track query before the caller's callback runs.
            _selectedPlaylist.value = created
            onCreated?.invoke(created)
        }
    }

    fun onDeletePlaylist(playlist: PlaylistEntity) {
        viewModelScope.launch {
            library.deletePlaylist(playlist.id)
            // The selection is cleared only when the deleted playlist was the selected one, and
            // the track pipeline then emits an empty list.
            if (_selectedPlaylist.value?.id == playlist.id) _selectedPlaylist.value = null
        }
    }

    fun onAddTrackToPlaylist(track: Track, playlistId: String, onComplete: (() -> Unit)? = null) {
        // The coordinator is called at once, outside the coroutine; only the wait runs in
        // viewModelScope, so onComplete is skipped if the ViewModel is cleared first.
        val pending = downloadCoordinator.addToPlaylist(track, playlistId)
        viewModelScope.launch {
            pending.await()
            onComplete?.invoke()
        }
    }

    fun onRemoveTrackFromPlaylist(playlistId: String, trackLocalId: String) {
        viewModelScope.launch {
            library.removeTrackFromPlaylist(playlistId, trackLocalId)
        }
    }

    fun onMoveTrackInPlaylist(playlistId: String, fromIndex: Int, toIndex: Int) {
        viewModelScope.launch {
            library.moveTrackInPlaylist(playlistId, fromIndex, toIndex)
        }
    }

    fun onPlayPlaylist(tracks: List<Track>, startIndex: Int = 0) {
        // An out-of-range index falls back to the first track. For example, three tracks with
        // startIndex 5 start at track one, and an empty list returns without playing.
        val first = tracks.getOrNull(startIndex) ?: tracks.firstOrNull() ?: return
        // Shuffle is turned off first, so playback follows the list order.
        audioPlayer.shuffleMode = false
        audioPlayer.play(first, tracks)
    }

    fun onPlayPlaylistShuffled(tracks: List<Track>) {
        if (tracks.isEmpty()) return
        audioPlayer.playShuffled(tracks)
    }

    fun onTogglePlayPause() = audioPlayer.togglePlayPause()

    class Factory(
        private val library: RoomMusicLibrary,
        private val audioPlayer: AudioPlayer,
        private val downloadCoordinator: TrackDownloadCoordinator,
    ) : ViewModelProvider.Factory {
        // The modelClass argument is ignored, and every request gets a PlaylistsViewModel.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PlaylistsViewModel(library, audioPlayer, downloadCoordinator) as T
    }
}

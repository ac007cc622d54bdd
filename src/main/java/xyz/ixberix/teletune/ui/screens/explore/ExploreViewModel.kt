/*
 * Builds the state of the explore screen and routes its user actions. One combined flow joins the
 * bot's tracks with library ownership, offline copies, playback state and download progress. It
 * then applies the search query and sort order and writes TrackUiModel rows into the shared
 * ExploreUiState. Separate collectors fill other fields of that same state, so every write goes
 * through update and copies only its own fields. Actions read the current rows back from uiState
 * and pass them to the download coordinator, the audio player or the Telegram engine.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.data.ProviderSettingsManager
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.domain.LocalMusicRepository
import xyz.ixberix.teletune.domain.PrivateOfflineIndex
import xyz.ixberix.teletune.domain.SearchSuggestion
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.formatSeconds
import xyz.ixberix.teletune.domain.isSameTrackAs
import xyz.ixberix.teletune.domain.matchesQuery
import xyz.ixberix.teletune.download.TrackDownloadCoordinator
import xyz.ixberix.teletune.player.AudioPlayer
import xyz.ixberix.teletune.search.SearchSuggestionsRepository
import xyz.ixberix.teletune.telegram.TdLibEngine
import xyz.ixberix.teletune.ui.components.TrackAvailabilityStatus
import xyz.ixberix.teletune.ui.components.TrackUiModel
import xyz.ixberix.teletune.ui.screens.library.TrackSortOrder

class ExploreViewModel(
    private val engine: TdLibEngine,
    private val library: RoomMusicLibrary,
    private val audioPlayer: AudioPlayer,
    private val downloadCoordinator: TrackDownloadCoordinator,
    private val localMusicRepository: LocalMusicRepository,
    private val providerSettingsManager: ProviderSettingsManager
) : ViewModel() {
    /**
     * Feeds the combined flow, so each change refilters the list. onSearchQueryChange sets it, and
     * onSearchSubmit clears it.
     */
    private val _searchQuery = MutableStateFlow("")
    private val _suggestions = MutableStateFlow<List<SearchSuggestion>>(emptyList())
    private val _isSearchingSuggestions = MutableStateFlow(false)
    /**
     * RECENT is the default and keeps the engine's own order of bot tracks.
     */
    private val _sortOrder = MutableStateFlow(TrackSortOrder.RECENT)
    val sortOrder: StateFlow<TrackSortOrder> = _sortOrder.asStateFlow()
    /**
     * Starts enabled. onSearchSubmit reads it to choose between searching with auto-play and
     * sending the raw query to the bot.
     */
    private val _autoPlayEnabled = MutableStateFlow(true)

    /**
     * Holds at most one pending suggestion fetch. It is cancelled on every keystroke and on
     * submit.
     */
    private var suggestionDebounceJob: Job? = null

    private val _uiState = MutableStateFlow(ExploreUiState())
    val uiState: StateFlow<ExploreUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            providerSettingsManager.isTelegramBotEnabled.collect { enabled ->
                _uiState.update { it.copy(isBotEnabled = enabled) }
            }
        }

        viewModelScope.launch {
            localMusicRepository.observeLocalDiscoveryHub().collect { data ->
                _uiState.update { it.copy(localDiscovery = data) }
            }
        }

        viewModelScope.launch {
            // Every emission of monitored folders also reloads the folder tree. A failed load
            // stores a null tree through getOrNull.
            localMusicRepository.observeMonitoredFolders().collect { folders ->
                _uiState.update { it.copy(monitoredFolders = folders) }
                // Reload the folder tree for the updated folders
                val tree = localMusicRepository.getFolderHierarchy().getOrNull()
                _uiState.update { it.copy(folderHierarchy = tree) }
            }
        }

        viewModelScope.launch {
            // The vararg form of combine passes an array of untyped values, hence the casts by
            // position below. Any emission, even one progress tick, rebuilds the whole list.
            // Results are written inside the transform, so the trailing collect only keeps it
            // running.
            combine(
                engine.botTracks,
                library.observeTracks(),
                library.observeOfflineTracks(),
                audioPlayer.currentTrack,
                audioPlayer.isPlaying,
                engine.fileDownloads,
                downloadCoordinator.inProgress,
                _searchQuery,
                _sortOrder
            ) { args ->
                val botTracksRaw = args[0] as List<Track>
                // This local name shadows the constructor property, so inside this lambda library
                // is the list of owned tracks.
                val library = args[1] as List<Track>
                val offlineTracks = args[2] as List<Track>
                val currentTrack = args[3] as Track?
                val isPlaying = args[4] as Boolean
                // Map telegramFileId → progress (0f..1f) for in-flight downloads
                @Suppress("UNCHECKED_CAST")
                val fileDownloads = args[5] as Map<Int, Float>
                @Suppress("UNCHECKED_CAST")
                val downloadingIds = args[6] as Set<String>
                val q = args[7] as String
                val sort = args[8] as TrackSortOrder

                // Rebuilt from the current offline tracks on each emission.
                val offlineIndex = PrivateOfflineIndex(offlineTracks)
                val merged = botTracksRaw.map { it ->
                    val ownedTrack = library.firstOrNull { owned -> owned.isSameTrackAs(it) }
                    // For an owned track, the bot's artwork and album win when present, while the
                    // library's last-played time wins over the bot's.
                    if (ownedTrack != null) {
                        val retainedTrack = offlineIndex.find(ownedTrack)
                        it.copy(
                            retainedPath = retainedTrack?.retainedPath,
                            availableOffline = retainedTrack != null,
                            artworkUrl = it.artworkUrl ?: ownedTrack.artworkUrl,
                            album = it.album ?: ownedTrack.album,
                            lastPlayedEpochMs = ownedTrack.lastPlayedEpochMs ?: it.lastPlayedEpochMs
                        )
                    } else {
                        // A track that is not in the library is never shown as offline, whatever
                        // the bot track carried.
                        it.copy(retainedPath = null, availableOffline = false)
                    }
                }

                // Apply search filter
                val filtered = if (q.isBlank()) merged else merged.filter { it.matchesQuery(q) }

                // Apply sorting
                val sorted = when (sort) {
                    TrackSortOrder.RECENT -> filtered
                    // A missing play time counts as 0, so never-played tracks sink to the end.
                    // Ties fall back to localId, descending.
                    TrackSortOrder.LAST_PLAYED -> filtered.sortedWith(
                        compareByDescending<Track> { it.lastPlayedEpochMs ?: 0L }.thenByDescending { it.localId }
                    )
                    TrackSortOrder.TITLE_AZ -> filtered.sortedBy { it.title.lowercase() }
                    // A missing artist sorts as an empty string, so those tracks come first.
                    TrackSortOrder.ARTIST_AZ -> filtered.sortedBy { (it.artist ?: "").lowercase() }
                    // Missing durations and sizes count as 0 and land last.
                    TrackSortOrder.DURATION -> filtered.sortedByDescending { it.durationSeconds ?: 0L }
                    TrackSortOrder.SIZE -> filtered.sortedByDescending { it.fileSizeBytes ?: 0L }
                }

                val trackUiModels = sorted.map { track ->
                    val isCurrent = track.isSameTrackAs(currentTrack)
                    // Null when the track has no file id or the engine holds no entry for it.
                    val engineProgress = track.telegramFileId?.let { fileDownloads[it] }
                    // A track counts as downloading below full progress or while the coordinator
                    // lists its localId. For example, 0.4 means DOWNLOADING. At 1.0 with no
                    // coordinator entry, it falls through to the offline check.
                    val isActuallyActive = (engineProgress != null && engineProgress < 1f) || downloadingIds.contains(track.localId)

                    // A running download outranks an offline copy.
                    val status = when {
                        isActuallyActive -> TrackAvailabilityStatus.DOWNLOADING
                        track.availableOffline -> TrackAvailabilityStatus.AVAILABLE_OFFLINE
                        else -> TrackAvailabilityStatus.CLOUD_ONLY
                    }
                    // A missing duration is formatted as 0 seconds. isPlaying is true only for the
                    // current track.
                    TrackUiModel(
                        localId = track.localId,
                        telegramFileId = track.telegramFileId,
                        title = track.title,
                        artist = track.artist ?: "Artista sconosciuto",
                        album = track.album,
                        durationFormatted = formatSeconds(track.durationSeconds ?: 0L),
                        durationSeconds = track.durationSeconds,
                        artworkUrl = track.artworkUrl,
                        availabilityStatus = status,
                        downloadProgress = engineProgress,
                        isCurrentTrack = isCurrent,
                        isPlaying = isCurrent && isPlaying,
                        domainTrack = track
                    )
                }
                // The bot username and chat id are read as snapshots, so they change here only
                // when one of the combined flows emits.
                _uiState.update {
                    it.copy(
                        searchQuery = q,
                        botTracks = trackUiModels,
                        activeDownloads = downloadingIds,
                        botUsername = engine.botUsername.value,
                        botChatId = engine.botChatId.value
                    )
                }
            }.collect {}
        }
    }

    /**
     * The query is stored at once, so list filtering never waits for the suggestion debounce.
     */
    fun onSearchQueryChange(query: String, isOnline: Boolean) {
        _searchQuery.value = query

        // Cancel active debounce/request
        suggestionDebounceJob?.cancel()

        // Needs a connection and at least two characters after trimming. For example, " a " clears
        // the suggestions instead of fetching.
        if (isOnline && query.trim().length >= 2) {
            suggestionDebounceJob = viewModelScope.launch {
                _isSearchingSuggestions.value = true
                _uiState.update { it.copy(isSearching = true) }
                // The wait sits inside the job, so a keystroke within 300 ms cancels it before the
                // fetch starts.
                delay(300) // Debounce
                // Fetched with the untrimmed query as typed.
                val results = SearchSuggestionsRepository.getSuggestions(query)
                _suggestions.value = results
                _isSearchingSuggestions.value = false
                _uiState.update { it.copy(suggestions = results, isSearching = false) }
            }
        } else {
            // Clears any stale suggestions and the spinner when the query is too short or the
            // device is offline.
            _suggestions.value = emptyList()
            _isSearchingSuggestions.value = false
            _uiState.update { it.copy(suggestions = emptyList(), isSearching = false) }
        }
    }

    fun onSortOrderChange(order: TrackSortOrder) {
        _sortOrder.value = order
    }

    fun onAutoPlayToggle(enabled: Boolean) {
        // Kept both in the private flow read by onSearchSubmit and in uiState for display.
        _autoPlayEnabled.value = enabled
        _uiState.update { it.copy(autoPlayEnabled = enabled) }
    }

    /**
     * Looks for a matching bot track first; otherwise, when online, searches
     * through the bot (auto-playing the result if enabled).
     */
    fun onSearchSubmit(query: String, isNetworkOnline: Boolean, onMessageToast: (String) -> Unit) {
        val cleaned = query.trim()
        if (cleaned.isBlank()) return

        // Look for a matching track among the bot tracks
        val allTracks = _uiState.value.botTracks.map { it.domainTrack }
        val offlineMatch = allTracks.find { it.matchesQuery(cleaned) }

        if (offlineMatch != null) {
            // A matched track that is not yet offline is downloaded. One that is already offline
            // only produces a toast.
            if (!offlineMatch.availableOffline) {
                downloadCoordinator.download(offlineMatch)
            } else {
                onMessageToast("Brano disponibile: ${offlineMatch.title}")
            }
        } else {
            if (isNetworkOnline) {
                if (_autoPlayEnabled.value) {
                    // If downloading is not allowed, nothing happens and no message is shown.
                    val allowed = downloadCoordinator.isDownloadAllowed()
                    if (allowed) {
                        // Search via TdLib and save the downloaded file, starting playback
                        engine.searchAndAutoPlay(cleaned) { downloadedTrack, file ->
                            downloadCoordinator.saveDownloaded(downloadedTrack, file, autoPlay = true)
                        }
                    }
                } else {
                    // With auto-play off, the trimmed query goes to the bot as plain text.
                    engine.sendMessageToBot(cleaned)
                }
            } else {
                onMessageToast("Nessun brano salvato per \"$cleaned\". Connettiti per cercare online.")
            }
        }

        // Clear input after search, and drop a pending suggestion fetch for it
        suggestionDebounceJob?.cancel()
        // Clearing the query makes the combined flow emit again, so the list shows unfiltered.
        _searchQuery.value = ""
        _suggestions.value = emptyList()
        _uiState.update { it.copy(searchQuery = "", suggestions = emptyList()) }
    }

    fun playOrDownloadTrack(track: TrackUiModel) {
        // Local tracks skip the coordinator. With no playlist passed, playLocalTrack plays the
        // track as a one-item list.
        if (track.domainTrack.isLocalTrack()) {
            playLocalTrack(track.domainTrack)
            return
        }
        val allTracks = _uiState.value.botTracks.map { it.domainTrack }
        // The queue is the list as currently displayed, with its filter and sort.
        downloadCoordinator.playOrDownload(track.domainTrack, allTracks)
    }

    fun playAll(shuffled: Boolean = false) {
        val allTracks = _uiState.value.botTracks.map { it.domainTrack }
        if (allTracks.isNotEmpty()) {
            if (shuffled) {
                downloadCoordinator.playShuffled(allTracks)
            } else {
                // Shuffle is turned off before ordered playback. The shuffled branch leaves that
                // to the coordinator.
                audioPlayer.shuffleMode = false
                downloadCoordinator.playOrDownload(allTracks.first(), allTracks)
            }
        }
    }

    fun downloadTrack(track: TrackUiModel) {
        downloadCoordinator.download(track.domainTrack)
    }

    fun enqueueNext(track: TrackUiModel) {
        audioPlayer.enqueueNext(track.domainTrack)
    }

    fun enqueueLast(track: TrackUiModel) {
        audioPlayer.enqueueLast(track.domainTrack)
    }

    fun deleteTrackMessage(track: TrackUiModel) {
        // The remote delete and the local removal are started independently, and neither waits for
        // the other.
        engine.deleteTrackMessage(track.domainTrack)
        // Also remove locally
        viewModelScope.launch {
            library.deleteTrack(
                track.domainTrack.localId,
                track.domainTrack.retainedPath
            )
        }
    }

    fun deleteBotMessage(messageId: Long) {
        engine.deleteMessage(messageId)
    }

    fun sendCallbackQuery(messageId: Long, data: ByteArray) {
        engine.sendCallbackQuery(messageId, data)
    }

    fun sendCallbackQuery(messageId: Long, data: String) {
        // The text is encoded as UTF-8 bytes before it is passed to the byte-array overload.
        engine.sendCallbackQuery(messageId, data.toByteArray(Charsets.UTF_8))
    }

    // ── Local Music Player Actions ──────────────────────────────────

    /** Start playback of [track] within [playlist], prepending it when the playlist lacks it. */
    fun playLocalTrack(track: Track, playlist: List<Track> = emptyList()) {
        // When the playlist already contains the track, it is played in place.
        if (playlist.isNotEmpty() && playlist.any { it.isSameTrackAs(track) }) {
            audioPlayer.shuffleMode = false
            audioPlayer.play(track, playlist)
        } else {
            // Otherwise the track is put first. For example, track C with playlist [A, B] plays
            // [C, A, B], and with an empty playlist it plays [C].
            val fallbackPlaylist = if (playlist.isNotEmpty()) playlist.toMutableList().also { it.add(0, track) } else listOf(track)
            audioPlayer.shuffleMode = false
            audioPlayer.play(track, fallbackPlaylist)
        }
    }

    /** Play all tracks in a folder sequentially. */
    fun playLocalFolder(tracks: List<Track>) {
        // An empty folder is ignored.
        if (tracks.isNotEmpty()) {
            audioPlayer.shuffleMode = false
            audioPlayer.play(tracks.first(), tracks)
        }
    }

    /** Play all tracks in a folder in shuffle mode. */
    fun playLocalFolderShuffled(tracks: List<Track>) {
        if (tracks.isNotEmpty()) {
            // Unlike the ordered path, this leaves the shuffleMode flag to the player.
            audioPlayer.playShuffled(tracks)
        }
    }

    /** Open a filtered view of the tracks in [album]. */
    fun selectAlbum(album: String) {
        viewModelScope.launch {
            // A failed lookup is ignored and the current filter stays as it was. The boolean in
            // FilterDetailUiModel is true for an album and false for a genre.
            val result = localMusicRepository.getTracksByAlbum(album)
            if (result.isSuccess) {
                _uiState.update { state ->
                    state.copy(selectedFilter = FilterDetailUiModel(album, true, result.getOrThrow()))
                }
            }
        }
    }

    fun selectGenre(genre: String) {
        viewModelScope.launch {
            // Same flow as selectAlbum, storing the genre with the boolean set to false.
            val result = localMusicRepository.getTracksByGenre(genre)
            if (result.isSuccess) {
                _uiState.update { state ->
                    state.copy(selectedFilter = FilterDetailUiModel(genre, false, result.getOrThrow()))
                }
            }
        }
    }

    fun clearSelectedFilter() {
        // A null filter closes the detail view.
        _uiState.update { it.copy(selectedFilter = null) }
    }

    /**
     * Hands the six dependencies to each new ExploreViewModel it creates.
     */
    class Factory(
        private val engine: TdLibEngine,
        private val library: RoomMusicLibrary,
        private val audioPlayer: AudioPlayer,
        private val downloadCoordinator: TrackDownloadCoordinator,
        private val localMusicRepository: LocalMusicRepository,
        private val providerSettingsManager: ProviderSettingsManager
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is never checked, so an ExploreViewModel is returned whatever class is asked
         * for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ExploreViewModel(
            engine, library, audioPlayer, downloadCoordinator, localMusicRepository, providerSettingsManager
        ) as T
    }
}

/*
 * AudioPlayer keeps the playback state in StateFlows. ExoPlayer's listener and a 500 ms position
 * poll feed them, and the queue and current track are the source of truth. Every control goes
 * through onMain, and starting a track always goes through startTrack, which either plays a local
 * or offline file or stops playback and hands the track to onTrackRequested while marking it as
 * loading. Queue edits go through setPlaylist, which keeps the shuffle order in step and
 * republishes queueState. ExoPlayer only ever holds the current item, so next, previous and
 * repeat-all are handled here. SessionPlayer gives system controllers the same controls, and a
 * connected DLNA renderer is sent the current track.
 */
package xyz.ixberix.teletune.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.ixberix.teletune.PlaybackService
import xyz.ixberix.teletune.data.DatabaseProvider
import xyz.ixberix.teletune.data.PrivateAudioStore
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.data.offlineStoreRoot
import xyz.ixberix.teletune.domain.PlaybackQueueState
import xyz.ixberix.teletune.domain.PlaybackRepeatMode
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.isAvailableOffline
import xyz.ixberix.teletune.domain.isSameTrackAs
import xyz.ixberix.teletune.download.applyRequestedTrack
import xyz.ixberix.teletune.smart.SleepTimerController
import xyz.ixberix.teletune.dlna.dmc.DlnaCastManager
import xyz.ixberix.teletune.widget.TeleTuneWidgetProvider

/**
 * The app's player: keeps the queue, plays one track at a time on Media3's ExoPlayer and hands a
 * track without a local file to [onTrackRequested], playing it once [onTrackDownloaded] brings
 * it. Every control runs on the main thread, where ExoPlayer lives.
 */
class AudioPlayer(internal val context: Context) {

    /**
     * onMain uses this handler to post calls that arrive from other threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main is the dispatcher
     * so the coroutines can touch ExoPlayer directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val library = RoomMusicLibrary(DatabaseProvider.get(context), PrivateAudioStore(context))
    private val storeRoot = offlineStoreRoot(context)

    /**
     * Passing true lets ExoPlayer manage audio focus. The noisy flag pauses playback when
     * headphones are unplugged.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context)
        .setLooper(Looper.getMainLooper())
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
            true,
        )
        .setHandleAudioBecomingNoisy(true)
        .build()

    /**
     * These flows are internal rather than private so code elsewhere in the module can write the
     * current track and queue.
     */
    internal val _currentTrack = MutableStateFlow<Track?>(null)
    val currentTrack: StateFlow<Track?> = _currentTrack.asStateFlow()

    internal val _playlist = MutableStateFlow<List<Track>>(emptyList())
    val playlist: StateFlow<List<Track>> = _playlist.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    /** The track waiting for its file before it can play. */
    private val _loadingTrack = MutableStateFlow<Track?>(null)
    val loadingTrack: StateFlow<Track?> = _loadingTrack.asStateFlow()

    private val _queueState = MutableStateFlow(PlaybackQueueState())
    val queueState: StateFlow<PlaybackQueueState> = _queueState.asStateFlow()

    /**
     * The shuffle order is rebuilt when a whole new queue is set, and only synced when the queue
     * is edited.
     */
    private val shuffleOrder = ShuffleOrder()

    /** While on, next and previous follow a shuffled order that starts from the current track. */
    var shuffleMode: Boolean = false
        set(value) {
            // Turning shuffle off keeps the old order, which goes unused because peekNextTrack and
            // previous check shuffleMode first.
            field = value
            if (value) shuffleOrder.rebuild(_playlist.value, _currentTrack.value)
            updateQueueState()
        }

    /**
     * Only toggleRepeat changes this, and it keeps ExoPlayer's own repeat mode in step.
     */
    var repeatMode: PlaybackRepeatMode = PlaybackRepeatMode.OFF
        private set

    /** Asked for a track that has no local file; the download coordinator answers. */
    var onTrackRequested: ((Track) -> Unit)? = null

    val sleepTimerController = SleepTimerController(playerProvider = { this })

    /** The session that system controllers, Android Auto and the notification use. */
    val mediaLibrarySession: MediaLibraryService.MediaLibrarySession by lazy {
        // The session is built lazily, on its first access.
        MediaLibraryService.MediaLibrarySession.Builder(
            context,
            SessionPlayer(),
            TeleTuneMediaLibraryCallback(context, { this }, library),
        ).apply {
            // Tapping the session opens the app's launcher activity. FLAG_IMMUTABLE is required
            // for PendingIntents from Android 12 on.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
                setSessionActivity(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }
        }.build()
    }

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _isPlaying.value = isPlaying
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // ExoPlayer reports an unknown duration as a negative value, so it is clamped to
                // 0.
                if (playbackState == Player.STATE_READY) _durationMs.value = exoPlayer.duration.coerceAtLeast(0L)
                // In repeat-one mode ExoPlayer loops the item itself and never reaches the ended
                // state. This branch therefore handles only the off and all modes.
                if (playbackState == Player.STATE_ENDED) onTrackEnded()
            }
        })
        scope.launch {
            // The position is polled only while playing, so a paused track keeps its last value.
            // seekTo and startTrack write the position directly.
            while (isActive) {
                if (exoPlayer.isPlaying) _positionMs.value = exoPlayer.currentPosition
                delay(POSITION_TICK_MS)
            }
        }
        // The widgets show what plays; collected on the main thread, so never from the constructor.
        scope.launch {
            combine(currentTrack, isPlaying) { track, playing -> track to playing }
                .distinctUntilChanged()
                .collect { (track, playing) -> TeleTuneWidgetProvider.updateAllWidgets(context, track, playing) }
        }
        // With nothing queued yet, the offline library is shown ready to play.
        scope.launch {
            // A failed query counts as an empty library, and the player stays empty.
            val offline = withContext(Dispatchers.IO) { runCatching { library.getOfflineTracks() }.getOrDefault(emptyList()) }
            if (offline.isNotEmpty()) restoreOffline(offline)
        }
        // While a DLNA renderer is connected it plays the current track and local playback is muted.
        DlnaCastManager.onTrackEndedListener = { next() }
        // The local player follows the renderer's play and pause state.
        DlnaCastManager.onRemotePlayStateChanged = { playing -> if (playing) exoPlayer.play() else exoPlayer.pause() }
        scope.launch {
            DlnaCastManager.connectedDevice.collect { device ->
                AudioPlayerVolumeCollector(this@AudioPlayer).emit(device)
                // When a renderer connects, the track already playing is sent to it right away.
                if (device != null) _currentTrack.value?.let { castToRenderer(it) }
            }
        }
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once. From any other thread it is posted and runs
        // later, so callers cannot rely on the change being visible when the call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    fun isAvailableOffline(track: Track): Boolean = track.isAvailableOffline(storeRoot)

    /** Plays [track] with [queue] as the queue; a queue without the track starts with it. */
    fun play(track: Track, queue: List<Track>) = onMain {
        // The queue is checked with isSameTrackAs rather than equality. For example, queue [A, B]
        // with track C becomes [C, A, B], and an empty queue becomes [C].
        val list = queue.ifEmpty { listOf(track) }
        setQueue(if (list.any { it.isSameTrackAs(track) }) list else listOf(track) + list, track)
    }

    /** Plays [track] within the current queue. */
    fun play(track: Track) = play(track, _playlist.value)

    /** Shuffles [tracks], starting from [start] (a random one when null). */
    fun playShuffled(tracks: List<Track>, start: Track? = null) = onMain {
        // With an empty list and no start track, nothing changes.
        val first = start ?: tracks.randomOrNull() ?: return@onMain
        _playlist.value = tracks
        // The setter rebuilds the order from the old current track, so the next line rebuilds it
        // again from the chosen first track.
        shuffleMode = true
        shuffleOrder.rebuild(tracks, first)
        startTrack(first)
    }

    /**
     * An index outside the list is ignored.
     */
    internal fun setQueue(tracks: List<Track>, index: Int) {
        tracks.getOrNull(index)?.let { setQueue(tracks, it) }
    }

    private fun setQueue(tracks: List<Track>, track: Track) {
        _playlist.value = tracks
        if (shuffleMode) shuffleOrder.rebuild(tracks, track)
        startTrack(track)
    }

    /**
     * Every path that starts a track ends here. It resets the position and always refreshes
     * queueState at the end.
     */
    private fun startTrack(track: Track) {
        _currentTrack.value = track
        _positionMs.value = 0L
        // A track plays only if it has a local file or a copy in the offline store.
        if (track.isLocalTrack() || isAvailableOffline(track)) {
            _loadingTrack.value = null
            prepareExoPlayerMediaItem(track)
            exoPlayer.play()
            castToRenderer(track)
            // Starting the service can throw when the app is in the background, so a failure is
            // swallowed and playback continues.
            if (!PlaybackService.isRunning()) {
                runCatching { context.startService(Intent(context, PlaybackService::class.java)) }
            }
            // The play is recorded on IO, and any failure is ignored.
            scope.launch(Dispatchers.IO) { runCatching { library.recordTrackPlayed(track.localId) } }
        } else {
            // Audio from the previous track is stopped, and the duration is estimated from
            // metadata. For example, 215 seconds gives 215000 ms.
            exoPlayer.stop()
            _durationMs.value = (track.durationSeconds ?: 0L) * 1000L
            _loadingTrack.value = track
            // The download coordinator is asked for the file. onTrackDownloaded delivers the
            // result later.
            onTrackRequested?.invoke(track)
        }
        updateQueueState()
    }

    private fun castToRenderer(track: Track) {
        // Nothing is sent if no renderer is connected or the renderer already has this track. The
        // next track is passed along with it.
        if (DlnaCastManager.connectedDevice.value != null && !DlnaCastManager.isTrackCurrentlyLoaded(track.localId)) {
            DlnaCastManager.castTrack(context, track, peekNextTrack())
        }
    }

    /**
     * This prepares the item without starting playback. Callers decide whether to call play.
     */
    internal fun prepareExoPlayerMediaItem(track: Track) {
        exoPlayer.setMediaItem(track.toMediaItem())
        exoPlayer.prepare()
    }

    /** A requested track's file has arrived: it takes the queued copy's place and plays if still wanted. */
    fun onTrackDownloaded(requested: Track, downloaded: Track) = onMain {
        applyRequestedTrack(requested, this, downloaded)
    }

    fun cancelLoading(track: Track) = onMain {
        // The loading flag is cleared only if it is the same track, so cancelling an older request
        // leaves a newer one loading. Playback itself is not changed.
        if (_loadingTrack.value?.isSameTrackAs(track) == true) _loadingTrack.value = null
    }

    fun togglePlayPause() = onMain {
        val track = _currentTrack.value
        // With no current track, the offline library is loaded and resumed asynchronously. While a
        // track is loading, the press is ignored.
        when {
            track == null -> withOffline { resumeOffline(it) }
            _loadingTrack.value != null -> Unit
            // playWhenReady is checked instead of isPlaying, so a player that is buffering is
            // still paused.
            exoPlayer.playWhenReady && exoPlayer.playbackState != Player.STATE_ENDED -> {
                exoPlayer.pause()
                DlnaCastManager.pause()
            }
            // When nothing is prepared, startTrack is run again, and it may request a download
            // once more.
            exoPlayer.playbackState == Player.STATE_IDLE || exoPlayer.currentMediaItem == null -> startTrack(track)
            else -> {
                // An ended track is rewound so the press plays it from the start.
                if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo(0L)
                exoPlayer.play()
                DlnaCastManager.resume()
            }
        }
    }

    /** Runs [block] with the offline library's tracks, when there are any. */
    private fun withOffline(block: (List<Track>) -> Unit) {
        scope.launch {
            val offline = withContext(Dispatchers.IO) { library.getOfflineTracks() }
            if (offline.isNotEmpty()) block(offline)
        }
    }

    /**
     * Returns -1 when there is no current track or the current track is not in the queue.
     */
    private fun indexOfCurrent(): Int =
        _currentTrack.value?.let { current -> _playlist.value.indexOfFirst { it.isSameTrackAs(current) } } ?: -1

    /** The track that [next] would play. */
    fun peekNextTrack(): Track? {
        val queue = _playlist.value
        val wrap = repeatMode == PlaybackRepeatMode.ALL
        // In shuffle mode, the shuffle order decides the next track, wrapping only in repeat-all.
        if (shuffleMode) return shuffleOrder.next(_currentTrack.value, wrap)
        val index = indexOfCurrent()
        // For example, with queue [A, B, C] and C current, repeat-off gives null and repeat-all
        // gives A. If the current track is not found, the index is -1 and the first item is
        // chosen. A one-track queue never wraps.
        return when {
            index + 1 in queue.indices -> queue[index + 1]
            wrap && queue.size > 1 -> queue.first()
            else -> null
        }
    }

    fun next() = onMain {
        // With an empty queue, the offline library is the fallback.
        if (_playlist.value.isEmpty()) return@onMain withOffline { nextOffline(it) }
        // At the end of the queue there is no next track, and the call does nothing.
        peekNextTrack()?.let(::startTrack)
    }

    /** Restarts the track after its first seconds, else goes to the one before. */
    fun previous() = onMain {
        val queue = _playlist.value
        if (queue.isEmpty()) return@onMain withOffline { previousOffline(it) }
        // After more than 3 seconds the track restarts. For example, at 5 s it rewinds, and at 2 s
        // it moves to the track before.
        if (exoPlayer.currentPosition > RESTART_THRESHOLD_MS) return@onMain seekTo(0L)
        val wrap = repeatMode == PlaybackRepeatMode.ALL
        val index = indexOfCurrent()
        val before = when {
            shuffleMode -> shuffleOrder.previous(_currentTrack.value, wrap)
            index > 0 -> queue[index - 1]
            wrap && queue.size > 1 -> queue.last()
            else -> null
        }
        // With no earlier track, the current one restarts.
        if (before != null) startTrack(before) else seekTo(0L)
    }

    private fun onTrackEnded() {
        // When the queue ends, the track is paused at position 0 and stays loaded, so
        // togglePlayPause can replay it.
        val following = peekNextTrack()
        if (following != null) {
            startTrack(following)
        } else {
            exoPlayer.pause()
            exoPlayer.seekTo(0L)
            _positionMs.value = 0L
        }
    }

    /**
     * A negative position is clamped to 0. The renderer gets whole seconds, so 90500 ms becomes
     * 90.
     */
    fun seekTo(positionMs: Long) = onMain {
        exoPlayer.seekTo(positionMs.coerceAtLeast(0L))
        _positionMs.value = positionMs.coerceAtLeast(0L)
        DlnaCastManager.seekTo(positionMs.coerceAtLeast(0L) / 1000)
    }

    fun toggleShuffle() = onMain { shuffleMode = !shuffleMode }

    /** Off, then the whole queue, then the current track. */
    fun toggleRepeat() = onMain {
        // The cycle is OFF, then ALL, then ONE, then back to OFF.
        repeatMode = when (repeatMode) {
            PlaybackRepeatMode.OFF -> PlaybackRepeatMode.ALL
            PlaybackRepeatMode.ALL -> PlaybackRepeatMode.ONE
            PlaybackRepeatMode.ONE -> PlaybackRepeatMode.OFF
        }
        // Only ONE maps to ExoPlayer's repeat, because ExoPlayer holds a single item. ALL is done
        // by peekNextTrack wrapping around.
        exoPlayer.repeatMode = if (repeatMode == PlaybackRepeatMode.ONE) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        updateQueueState()
    }

    /** Index operations use the queue's order, as [queueState] lists it. */
    fun playQueueItem(index: Int) = onMain {
        // The index refers to the queue's list order, even in shuffle mode.
        _playlist.value.getOrNull(index)?.let(::startTrack)
    }

    fun removeQueueItem(index: Int) = onMain {
        val queue = _playlist.value
        val removed = queue.getOrNull(index) ?: return@onMain
        // The following track is found before the removal, because afterwards the current track is
        // no longer in the queue and the lookup would start over.
        val wasCurrent = removed.isSameTrackAs(_currentTrack.value)
        val following = if (wasCurrent) peekNextTrack() else null
        setPlaylist(queue.filterIndexed { i, _ -> i != index })
        if (wasCurrent) {
            // If there is nothing after the removed track, or the only following track is the
            // removed one itself, playback stops and the current track is cleared.
            if (following != null && !following.isSameTrackAs(removed)) {
                startTrack(following)
            } else {
                exoPlayer.stop()
                _currentTrack.value = null
                updateQueueState()
            }
        }
    }

    fun moveQueueItem(from: Int, to: Int) = onMain {
        val queue = _playlist.value.toMutableList()
        // Out-of-range indexes and a move onto the same place are ignored. For example, moving 0
        // to 2 in [A, B, C] gives [B, C, A].
        if (from !in queue.indices || to !in queue.indices || from == to) return@onMain
        queue.add(to, queue.removeAt(from))
        setPlaylist(queue)
    }

    /** Keeps the queue up to the current track. */
    fun clearUpcomingQueue() = onMain {
        val index = indexOfCurrent()
        // When the current track is not in the queue, the whole queue is cleared.
        setPlaylist(if (index >= 0) _playlist.value.take(index + 1) else emptyList())
    }

    fun enqueueNext(track: Track) = onMain {
        setPlaylist(queueWithTrackNext(_playlist.value, _currentTrack.value, track))
    }

    fun enqueueLast(track: Track) = onMain {
        setPlaylist(queueWithTrackLast(_playlist.value, _currentTrack.value, track))
    }

    /** Swaps in [track] (for example once it is downloaded) wherever the queue holds it. */
    fun replaceQueueTrack(track: Track) = onMain {
        // When this yields null, the queue is left as it is. The current track is still replaced
        // if it matches.
        queueWithTrackSaved(_playlist.value, track)?.let(::setPlaylist)
        if (track.isSameTrackAs(_currentTrack.value)) _currentTrack.value = track
    }

    /** New metadata (title, artwork, album) for a track that is queued or playing. */
    fun updateTrackMetadata(track: Track) = onMain {
        val current = _currentTrack.value
        replaceQueueTrack(track)
        // The media item is swapped only when ExoPlayer's current item is this track. The new item
        // keeps the current copy's retainedPath, so the source being played is unchanged.
        if (current != null && track.isSameTrackAs(current) && exoPlayer.currentMediaItem?.mediaId == current.localId) {
            exoPlayer.replaceMediaItem(exoPlayer.currentMediaItemIndex, track.copy(retainedPath = current.retainedPath).toMediaItem())
        }
    }

    /**
     * Replaces the queue without starting or stopping playback. The shuffle order is synced, not
     * reshuffled.
     */
    private fun setPlaylist(tracks: List<Track>) {
        _playlist.value = tracks
        if (shuffleMode) shuffleOrder.sync(tracks, _currentTrack.value)
        updateQueueState()
    }

    /**
     * For example, with items [A, B, C, D] and C current (index 2), the previous tracks are [A, B]
     * and the upcoming tracks are [D]. With no current track, every item counts as upcoming.
     */
    internal fun updateQueueState() {
        val items = _playlist.value
        val index = indexOfCurrent()
        _queueState.value = PlaybackQueueState(
            currentTrack = _currentTrack.value,
            currentIndex = index,
            items = items,
            upcomingTracks = if (index >= 0) items.drop(index + 1) else items,
            previousTracks = if (index >= 0) items.take(index) else emptyList(),
            totalCount = items.size,
            isShuffleEnabled = shuffleMode,
            repeatMode = repeatMode,
        )
    }

    /**
     * What system controllers see: next and previous go through the app's queue, and a list of
     * media items set by a controller becomes the queue.
     */
    private inner class SessionPlayer : ForwardingPlayer(exoPlayer) {
        /**
         * These commands are added on top of ExoPlayer's, so controllers show next and previous
         * buttons even though ExoPlayer holds only one item.
         */
        private val queueCommands = listOf(
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        )

        override fun getAvailableCommands(): Player.Commands =
            super.getAvailableCommands().buildUpon().addAll(*queueCommands.toIntArray()).build()

        override fun isCommandAvailable(command: Int): Boolean = command in queueCommands || super.isCommandAvailable(command)

        override fun seekToNext() = next()

        override fun seekToNextMediaItem() = next()

        override fun seekToPrevious() = previous()

        override fun seekToPreviousMediaItem() = previous()

        /**
         * With nothing prepared, play goes through togglePlayPause, which restarts the current
         * track or resumes the offline library.
         */
        override fun play() {
            if (exoPlayer.currentMediaItem == null || exoPlayer.playbackState == Player.STATE_IDLE) togglePlayPause() else super.play()
        }

        override fun setMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long) {
            // A negative start index is treated as 0. An index past the end of the list does
            // nothing.
            val tracks = mediaItems.map { it.toDomainTrack() }
            tracks.getOrNull(startIndex.coerceAtLeast(0))?.let { play(it, tracks) }
        }

        /**
         * resetPosition is not used, and playback always starts from the first item.
         */
        override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) =
            setMediaItems(mediaItems, 0, 0L)

        override fun addMediaItems(mediaItems: MutableList<MediaItem>) {
            // Each item is appended to the end of the queue, in the given order.
            mediaItems.forEach { enqueueLast(it.toDomainTrack()) }
        }
    }

    private companion object {
        /**
         * This is how often the position flow is refreshed while playing.
         */
        const val POSITION_TICK_MS = 500L
        /**
         * previous restarts the current track instead of going back once playback has passed this
         * point.
         */
        const val RESTART_THRESHOLD_MS = 3_000L
    }
}

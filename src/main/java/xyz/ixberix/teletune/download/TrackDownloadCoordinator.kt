package xyz.ixberix.teletune.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.ixberix.teletune.data.AppDatabase
import xyz.ixberix.teletune.data.DatabaseProvider
import xyz.ixberix.teletune.data.DownloadEntity
import xyz.ixberix.teletune.data.PrivateAudioStore
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.data.offlineStoreRoot
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.isAvailableOffline
import xyz.ixberix.teletune.player.AudioPlayer
import xyz.ixberix.teletune.player.AudioPreloader
import xyz.ixberix.teletune.search.MetadataEnricher
import xyz.ixberix.teletune.telegram.TdLibEngine
import xyz.ixberix.teletune.telegram.TdLibEngineHolder
import xyz.ixberix.teletune.telegram.canDeleteCachedFile
import xyz.ixberix.teletune.util.NetworkConnectivityMonitor
import xyz.ixberix.teletune.util.NetworkConnectivityMonitorHolder
import xyz.ixberix.teletune.wear.PhoneWearableSyncManager

/**
 * Central policy + state holder for track downloads.
 *
 * The UI layers call the intent methods here instead of deciding locally whether a tap should
 * play, download or toast the user: the "what happens while offline / on metered / already
 * downloaded" decisions live in this single place.
 *
 * Concurrency is coroutine-based: at most one "pipeline" per track is in flight at a time. A second
 * [download] request for the same track awaits the same [Deferred] instead of duplicating work.
 *
 * [inProgress] holds the local ids of tracks whose pipeline is in flight, kept in memory.
 *
 * Queued downloads are persisted using [androidx.work.WorkManager].
 */
class TrackDownloadCoordinator(context: Context, player: AudioPlayer) {

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val storeRoot = offlineStoreRoot(appContext)
    internal val playRequestSeq = AtomicInteger()
    /**
     * SupervisorJob keeps one failing pipeline or job from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Rebound by [bindPlayer] when the player is recreated.
    @Volatile
    private var audioPlayer: AudioPlayer = player

    private val engine: TdLibEngine by lazy { TdLibEngineHolder.getOrCreate(appContext) }
    private val connectivity: NetworkConnectivityMonitor by lazy {
        NetworkConnectivityMonitorHolder.getOrCreate(appContext)
    }

    val library: RoomMusicLibrary by lazy {
        RoomMusicLibrary(
            DatabaseProvider.get(appContext),
            PrivateAudioStore(appContext),
        )
    }

    private val workManager: WorkManager by lazy { WorkManager.getInstance(appContext) }
    private val database: AppDatabase by lazy { DatabaseProvider.get(appContext) }
    private val lock = Any()
    /**
     * Both maps and fileUsers are read and written only while holding lock.
     */
    private val inFlight = HashMap<String, Deferred<Track?>>()
    private val localIdByFileId = HashMap<Int, String>()

    /**
     * Number of running pipelines that claimed each TDLib file id. [freeTdlibCacheCopy] only
     * deletes the TDLib cached copy when no other pipeline still uses the same file.
     */
    private val fileUsers = HashMap<Int, Int>()

    private val _inProgress = MutableStateFlow<Set<String>>(emptySet())
    val inProgress: StateFlow<Set<String>> = _inProgress.asStateFlow()

    /**
     * Active download progress keyed by [Track.localId]. Driven by the downloads table.
     */
    val downloads: StateFlow<Map<String, DownloadProgress>> = ProgressMapFlow(database.downloads().observeAll())
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /**
     * Download failures meant for the UI. When nobody collects them, [emitError] falls back to a
     * toast.
     */
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val errors: SharedFlow<String> = _errors.asSharedFlow()

    /**
     * Each recovery step is caught on its own, so a failed demotion still lets orphan recovery
     * run. Cancellation is rethrown so the scope can still cancel the job.
     */
    private val recoveryJob = scope.launch {
        try {
            library.demoteInvalidOfflineRows()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "demoteInvalidOfflineRows failed: ${e.message}")
        }
        try {
            library.recoverOrphanAudioFiles()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "recoverOrphanAudioFiles failed: ${e.message}")
        }
    }

    /**
     * Look-ahead buffering: warms the TDLib cache for upcoming tracks through [preload], which is
     * a no-op when offline or when the download policy blocks the download.
     */
    val preloader = AudioPreloader(player, ::preload, CoroutineScope(SupervisorJob() + Dispatchers.Main))

    /**
     * Phone-side Wear OS mirror, created with the player current at first access and started
     * when the coordinator is created.
     */
    val wearSyncManager: PhoneWearableSyncManager by lazy {
        // Built with the player current at first access. The init block touches it right after
        // bindPlayer, and later rebinds do not reach it.
        PhoneWearableSyncManager(appContext, audioPlayer, scope)
    }

    init {
        // Fallback auto-download when the player starts a track whose file is not on disk yet:
        // obtain the file, then play it from disk.
        bindPlayer(player)
        wearSyncManager.startObserving()
        // The watch's track list is the offline library, newest first, sent again on each change.
        scope.launch { library.observeOfflineTracks().collect(wearSyncManager::syncTrackList) }
    }

    /**
     * Points the coordinator at the **current** player (which is recreated on a new session) and
     * binds the fallback auto-download to it.
     */
    internal fun bindPlayer(player: AudioPlayer) {
        audioPlayer = player
        player.onTrackRequested = { track -> onPlayerRequestedTrack(track) }
    }

    /**
     * Download policy following the Wi-Fi-only setting. When blocked, it warns the user with a
     * clear Italian message by default (pass [showToast]=false to silence the feedback, e.g. in
     * background contexts).
     */
    fun isDownloadAllowed(showToast: Boolean = true): Boolean {
        // When the setting was never written, downloads are treated as Wi-Fi-only.
        val wifiOnly = appContext.getSharedPreferences("teletune_auth", Context.MODE_PRIVATE)
            .getBoolean("download_only_wifi", true)
        val onWifi = connectivity.isWifiOrEthernet.value
        val allowed = isDownloadAllowedByPolicy(wifiOnly, onWifi)
        if (!allowed && showToast) {
            toast(
                "Download bloccato su rete mobile. Per scaricare, connettiti a una rete Wi-Fi " +
                    "o disattiva \"Download solo con Wi-Fi\" nelle Impostazioni.",
                Toast.LENGTH_LONG,
            )
        }
        return allowed
    }

    /** Returns true when the device has no usable network or TDLib reports it is offline. */
    private fun isOffline(): Boolean {
        // Offline when either the device or TDLib reports no connection.
        return !connectivity.isOnline.value || engine.connectionStatus.value is TdLibEngine.ConnectionStatus.Offline
    }

    /**
     * Obtains [track] through the shared pipeline: fetches the file from Telegram and retains it.
     * Completes with null when the file could not be obtained.
     */
    fun download(track: Track, silent: Boolean = false, announce: Boolean = false): Deferred<Track?> =
        launchShared(track, silent, announce) { t, quiet, claim -> fetchFile(t, quiet, claim) }

    /** Retains an already downloaded [file] for [track] through the shared pipeline; [autoPlay] plays it then. */
    fun saveDownloaded(track: Track, file: File, announce: Boolean = false, autoPlay: Boolean = false): Deferred<Track?> =
        launchShared(track, false, announce) { t, cached, claim -> saveDownloaded(file, t, cached, claim) }.also { saved ->
            if (autoPlay) scope.launch { saved.await()?.let { withContext(Dispatchers.Main) { playOrDownload(it) } } }
        }

    /** Downloads [track] if needed and adds it to the playlist [playlistId]. */
    fun addToPlaylist(track: Track, playlistId: String): Deferred<Boolean> = scope.async {
        runAddToPlaylist(track, playlistId)
    }

    /**
     * Queues a persistent background download. [forceWifi] overrides the Wi-Fi-only setting
     * when not null.
     */
    fun enqueueDownload(track: Track, forceWifi: Boolean? = null) {
        val wifiOnly = forceWifi ?: appContext.getSharedPreferences("teletune_auth", Context.MODE_PRIVATE)
            .getBoolean("download_only_wifi", true)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequest.Builder(TrackDownloadWorker::class.java)
            .setConstraints(constraints)
            .setInputData(
                workDataOf(
                    "key_track_id" to track.localId,
                    "key_file_id" to (track.telegramFileId ?: 0),
                    "key_title" to track.title,
                    "key_artist" to track.artist,
                )
            )
            .addTag("download_${track.localId}")
            .addTag("all_downloads")
            .build()
        scope.launch {
            // The PENDING row is written before enqueueing, so the downloads flow shows the track
            // as queued.
            database.downloads().upsert(DownloadEntity(track.localId, "PENDING", 0, null))
            // KEEP leaves existing unique work for the same track in place, so repeated requests
            // do not start a second job.
            workManager.enqueueUniqueWork("download_${track.localId}", ExistingWorkPolicy.KEEP, request)
        }
    }

    /** Queues every track of [tracks] that is not on disk yet. */
    fun enqueuePlaylist(tracks: List<Track>) {
        val pending = tracks.filterNot(::isPlayableFromDisk)
        if (pending.isEmpty()) {
            toast("Tutti i brani sono già scaricati offline")
            return
        }
        pending.forEach { enqueueDownload(it) }
        toast("Accodati ${pending.size} brani per il download")
    }

    fun pauseDownload(trackId: String) {
        scope.launch {
            workManager.cancelUniqueWork("download_$trackId")
            // Pausing keeps the row, marked PAUSED with progress 0. Resuming enqueues the track
            // again from PENDING.
            database.downloads().updateProgress(trackId, "PAUSED", 0, "In pausa")
        }
    }

    fun resumeDownload(track: Track) {
        enqueueDownload(track)
    }

    fun cancelDownload(trackId: String) {
        scope.launch {
            workManager.cancelUniqueWork("download_$trackId")
            // Cancelling removes the row, so the track disappears from downloads.
            database.downloads().delete(trackId)
        }
    }

    fun cancelAll() {
        scope.launch {
            // Every request from enqueueDownload carries this tag, so all queued downloads are
            // cancelled.
            workManager.cancelAllWorkByTag("all_downloads")
            database.downloads().clearAll()
        }
    }

    /** Warms the TDLib cache for [track] when online and allowed by the download policy. */
    fun preload(track: Track) {
        val fileId = track.telegramFileId ?: return
        if (!isOffline() && isDownloadAllowed(showToast = false)) {
            // Fire-and-forget with no callbacks. Preloaded files only warm the TDLib cache and are
            // not retained in the library. Tracks without a file id are skipped rather than
            // resolved.
            engine.downloadAudio(fileId, track, {}, {})
        }
    }

    /**
     * Single-flight entry point: joins a pipeline already running for the same track (or the
     * same Telegram file), otherwise starts a new one obtaining the file from [source].
     */
    private fun launchShared(
        track: Track,
        silent: Boolean,
        announce: Boolean,
        source: suspend (Track, Boolean, (Int) -> Unit) -> File?,
    ): Deferred<Track?> {
        synchronized(lock) {
            // A track joins a running pipeline by local id or by Telegram file id. A caller
            // joining through the file id receives the other track's result, whose local id can
            // differ from the one it asked for.
            findInFlight(track)?.let { return it }
            // A track already retained returns itself at once without starting a pipeline.
            if (isPlayableFromDisk(track)) return CompletableDeferred(track)
            // Started lazily so the map entries, the in-progress set and the cleanup handler are
            // all in place before the pipeline can run or finish. The pipeline therefore never
            // completes while still unregistered.
            val deferred = scope.async(start = CoroutineStart.LAZY) {
                runPipeline(track, silent, announce, source)
            }
            inFlight[track.localId] = deferred
            track.telegramFileId?.let { localIdByFileId[it] = track.localId }
            _inProgress.update { it + track.localId }
            deferred.invokeOnCompletion {
                synchronized(lock) {
                    // The identity checks mean a finishing pipeline removes only its own entries
                    // and never one registered later under the same key.
                    if (inFlight[track.localId] === deferred) {
                        inFlight.remove(track.localId)
                    }
                    track.telegramFileId?.let { fileId ->
                        if (localIdByFileId[fileId] == track.localId) {
                            localIdByFileId.remove(fileId)
                        }
                    }
                    _inProgress.update { it - track.localId }
                }
            }
            deferred.start()
            return deferred
        }
    }

    private fun findInFlight(track: Track): Deferred<Track?>? {
        inFlight[track.localId]?.let { return it }
        val fileId = track.telegramFileId ?: return null
        return localIdByFileId[fileId]?.let { inFlight[it] }
    }

    /**
     * Fetches the file, retains it in the library, frees the TDLib cached copy and enriches the
     * metadata. Returns null on failure.
     */
    private suspend fun runPipeline(
        track: Track,
        silent: Boolean,
        announce: Boolean,
        source: suspend (Track, Boolean, (Int) -> Unit) -> File?,
    ): Track? {
        var claimedFileId: Int? = null
        try {
            // No file is retained while the startup recovery is still demoting rows or recovering
            // orphan audio files.
            recoveryJob.join()
            val file = source(track, silent) { fileId ->
                synchronized(lock) {
                    fileUsers.merge(fileId, 1, Int::plus)
                    // The count is raised and the id recorded under the same lock, so the finally
                    // block releases exactly the claim that was made and none when the source
                    // never claimed.
                    claimedFileId = fileId
                }
            } ?: return null
            val retained = try {
                library.retain(track, file.absolutePath)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "retain failed for ${track.localId}: ${e.message}")
                if (!silent) emitError("Errore salvataggio brano: ${track.title}")
                return null
            }
            // The TDLib copy is freed right after retention, before enrichment, so a failed
            // enrichment never leaves it behind.
            freeTdlibCacheCopy(claimedFileId, file, retained)
            // Enrichment is best effort: on failure the retained track is kept as is.
            val result = try {
                val enriched = MetadataEnricher.enrich(retained)
                // Metadata is written back only when artwork or album changed. Other enriched
                // fields alone do not trigger an update.
                if (enriched.artworkUrl == retained.artworkUrl && enriched.album == retained.album) {
                    retained
                } else {
                    library.updateTrackMetadata(enriched)
                    enriched
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                retained
            }
            if (announce) toast("Brano scaricato: ${result.title}")
            return result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "download pipeline failed for ${track.localId}", e)
            if (!silent) emitError("Download non riuscito: ${track.title}. Riprova.")
            return null
        } finally {
            claimedFileId?.let { fileId ->
                synchronized(lock) {
                    // Decrements the claim and drops the entry once it reaches zero. For example,
                    // a count of 2 becomes 1, and a count of 1 removes the key.
                    fileUsers.compute(fileId) { _, count -> if (count != null && count > 1) count - 1 else null }
                }
            }
        }
    }

    /**
     * Deletes the TDLib cached copy of a retained file once no other pipeline uses it.
     */
    private fun freeTdlibCacheCopy(fileId: Int?, source: File, retained: Track) {
        if (fileId == null) return
        val retainedPath = retained.retainedPath ?: return
        // Runs before the finally block releases this pipeline's claim, so its own claim is
        // subtracted here. With two pipelines on one file the count is 2, leaving 1 other user,
        // and the cached copy is kept.
        val otherUsers = synchronized(lock) { (fileUsers[fileId] ?: 0) - 1 }
        if (!canDeleteCachedFile(retainedPath, source.absolutePath, otherUsers.coerceAtLeast(0))) return
        try {
            engine.deleteCachedFile(fileId, source.absolutePath)
        } catch (e: Exception) {
            Log.w(TAG, "deleteCachedFile failed for file $fileId: ${e.message}")
        }
    }

    private suspend fun resolveFileId(track: Track): Int? {
        val chatId = track.telegramChatId ?: return null
        val messageId = track.telegramMessageId ?: return null
        return engine.resolveAudioFileId(chatId, messageId)
    }

    /**
     * Obtains the audio file of [track] from TDLib, resolving the file id from the message when
     * needed, and reports the file id to [claim] before downloading.
     */
    private suspend fun fetchFile(track: Track, silent: Boolean, claim: (Int) -> Unit): File? {
        // A track without a stored file id is resolved from its chat and message. It fails when
        // either is missing.
        val fileId = track.telegramFileId ?: resolveFileId(track)
        if (fileId == null) {
            if (!silent) emitError("Brano non disponibile: riaprilo dalla chat/canale")
            return null
        }
        // Claimed before downloading, so a concurrent pipeline on the same file sees this user
        // before any cached copy is deleted.
        claim(fileId)
        // The network and policy checks are skipped when TDLib already holds the complete file, so
        // a cached track can still be retained while offline or on a metered network.
        if (!engine.isFileDownloadedLocally(fileId) && !networkAllowsDownload(showToast = !silent)) {
            return null
        }
        val file = engine.downloadAudioAsync(fileId, track)
        if (file == null && !silent) {
            emitError("Download non riuscito: ${track.title}. Riprova.")
        }
        return file
    }

    /**
     * Plays [track] within [queue] (the player's current playlist when null; [track] alone when
     * that is empty). A track already on disk plays locally even offline; while offline the
     * queue is reduced to the tracks on disk.
     */
    fun playOrDownload(track: Track, queue: List<Track>? = null) {
        val player = audioPlayer
        val activeQueue = (queue ?: player.playlist.value).ifEmpty { listOf(track) }
        // Bumped on every request so a stale network check cannot start playback after a newer tap.
        val requestSeq = playRequestSeq.incrementAndGet()

        if (isPlayableFromDisk(track)) {
            // While offline, only tracks on disk are queued. The tapped track is used alone if
            // none are.
            val playQueue = if (isOffline()) activeQueue.filter(::isPlayableFromDisk).ifEmpty { listOf(track) } else activeQueue
            player.play(track, playQueue)
            return
        }

        // Not on disk: play right away when a download is allowed.
        if (networkAllowsDownload(showToast = false)) {
            player.play(track, activeQueue)
            return
        }

        // The cache check may suspend to resolve the file id, so it runs on the IO scope. Playback
        // is then started back on the main thread.
        scope.launch {
            val cached = isCompleteInTdlibCache(track)
            withContext(Dispatchers.Main) {
                // A newer play request supersedes this one.
                if (requestSeq != playRequestSeq.get()) return@withContext
                if (cached) {
                    player.play(track, activeQueue)
                } else {
                    // Called only for the toast it shows. Its result is ignored.
                    networkAllowsDownload(showToast = true)
                }
            }
        }
    }

    /**
     * Shuffles [tracks] starting from [startTrack], or from a random track when null. Same
     * policy as [playOrDownload]: a track already on disk plays locally even without a network,
     * anything else plays when the download policy allows it or the TDLib cache already holds it.
     */
    fun playShuffled(tracks: List<Track>, startTrack: Track? = null) {
        if (tracks.isEmpty()) return
        val player = audioPlayer
        // randomOrNull is null only for an empty list, which the guard above already returns on.
        val start = startTrack ?: tracks.randomOrNull() ?: tracks.first()
        val requestSeq = playRequestSeq.incrementAndGet()

        if (isPlayableFromDisk(start)) {
            player.playShuffled(tracks, start)
            return
        }

        if (networkAllowsDownload(showToast = false)) {
            player.playShuffled(tracks, start)
            return
        }

        scope.launch {
            val cached = isCompleteInTdlibCache(start)
            withContext(Dispatchers.Main) {
                // A newer play request supersedes this one.
                if (requestSeq != playRequestSeq.get()) return@withContext
                if (cached) {
                    player.playShuffled(tracks, start)
                } else {
                    networkAllowsDownload(showToast = true)
                }
            }
        }
    }

    /**
     * Called by the player when it reaches a track whose file is not on disk yet: downloads it
     * through [download] and hands the result back to the player on the main thread.
     */
    private fun onPlayerRequestedTrack(track: Track) {
        // Captured now, so the downloaded file goes back to the player that asked for it even if
        // bindPlayer swaps the player meanwhile.
        val player = audioPlayer
        scope.launch {
            // The download goes ahead when the network allows it or when TDLib already has the
            // complete file. Otherwise the user only gets the blocked-download toast.
            if (!networkAllowsDownload(showToast = false) && !isCompleteInTdlibCache(track)) {
                withContext(Dispatchers.Main) {
                    resumeNetworkAndCancel(player, track)
                }
                return@launch
            }
            val downloaded = download(track).await()
            withContext(Dispatchers.Main) {
                applyRequestedTrack(track, player, downloaded)
            }
        }
    }

    /**
     * Whether a fresh download can start right now: the device must be online and the download
     * policy must allow it. When blocked, a toast is shown iff [showToast].
     */
    internal fun networkAllowsDownload(showToast: Boolean): Boolean {
        if (isOffline()) {
            if (showToast) {
                toast("Brano non disponibile offline. Connettiti a Internet per scaricarlo.")
            }
            return false
        }
        return isDownloadAllowed(showToast = showToast)
    }

    /**
     * Whether the TDLib cache already holds the complete audio file for [track]. Cheaper than
     * [fetchFile] (never starts a download).
     */
    internal suspend fun isCompleteInTdlibCache(track: Track): Boolean {
        // Without a file id, and with no chat and message to resolve one, the track counts as not
        // cached.
        val fileId = track.telegramFileId ?: resolveFileId(track) ?: return false
        return engine.isFileDownloadedLocally(fileId)
    }

    /**
     * Whether the track's audio file is already retained in the private store. Delegates to the
     * shared [xyz.ixberix.teletune.domain.isAvailableOffline] predicate.
     */
    internal fun isPlayableFromDisk(track: Track): Boolean = track.isAvailableOffline(storeRoot)

    /**
     * Failures reach the user through [errors]; toasting here directly when nothing is
     * listening avoids a completely silent failure.
     */
    internal fun emitError(message: String) {
        // With no collector and no replay, tryEmit drops the message. With collectors whose
        // 16-slot buffer is full, it also drops it. Only the no-collector case falls back to a
        // toast.
        _errors.tryEmit(message)
        if (_errors.subscriptionCount.value == 0) toast(message)
    }

    private fun toast(message: String, length: Int = Toast.LENGTH_SHORT) {
        // Posted to the main looper so toasts can be requested from IO threads.
        mainHandler.post { Toast.makeText(appContext, message, length).show() }
    }

    private companion object {
        const val TAG = "TrackDownloadCoordinator"
    }
}

/** Decide se il download è consentito sulla rete corrente. */
fun isDownloadAllowedByPolicy(
    downloadOnlyWifi: Boolean,
    isWifiOrEthernet: Boolean,
): Boolean = !downloadOnlyWifi || isWifiOrEthernet

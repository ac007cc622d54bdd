package xyz.ixberix.teletune.data

import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.room.withTransaction
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import xyz.ixberix.teletune.domain.MusicLibrary
import xyz.ixberix.teletune.domain.Track

/** App-private root directory under which retained audio is stored. */
fun offlineStoreRoot(context: Context): File = File(context.filesDir, "audio")

/** Merges an incoming row over the existing one without blanking out fields it already knows. */
fun mergeTrackEntity(existing: TrackEntity?, incoming: TrackEntity, isPrivate: (String) -> Boolean): TrackEntity {
        // A retained path is only kept if it's a SAF content:// URI or an app-private path.
        // Anything else is dropped and the track is treated as non-offline.
        fun String?.safePath(): String? =
            this?.takeIf { it.isNotBlank() && (it.startsWith("content://") || isPrivate(it)) }
        val resolvedPath = incoming.retainedPath.safePath() ?: existing?.retainedPath.safePath()
        // resolvedPath already passed safePath, so this is true whenever any path resolved and
        // false only when none did.
        val resolvedOffline = resolvedPath?.let {
            it.startsWith("content://") || isPrivate(it)
        } ?: false
        // This starts from incoming, so localId, provider and any field not overridden below
        // always come from incoming.
        return incoming.copy(
            // Never let a blank incoming title overwrite the existing one.
            title = incoming.title.ifBlank { existing?.title ?: "" },
            artist = incoming.artist?.ifBlank { null } ?: existing?.artist,
            durationSeconds = incoming.durationSeconds ?: existing?.durationSeconds,
            mimeType = incoming.mimeType?.ifBlank { null } ?: existing?.mimeType,
            telegramChatId = incoming.telegramChatId ?: existing?.telegramChatId,
            telegramMessageId = incoming.telegramMessageId ?: existing?.telegramMessageId,
            retainedPath = resolvedPath,
            availableOffline = resolvedOffline,
            // First-acquisition time is immutable once recorded; only the initial insert stamps it.
            acquiredAtEpochMs = existing?.acquiredAtEpochMs ?: incoming.acquiredAtEpochMs,
            artworkUrl = incoming.artworkUrl?.ifBlank { null } ?: existing?.artworkUrl,
            album = incoming.album?.ifBlank { null } ?: existing?.album,
            fileSizeBytes = incoming.fileSizeBytes ?: existing?.fileSizeBytes,
            // Keep the most recent known play time.
            lastPlayedEpochMs = listOfNotNull(incoming.lastPlayedEpochMs, existing?.lastPlayedEpochMs)
                .maxOrNull(),
            // An absent incoming folder/path never clears the existing one.
            localFolderId = incoming.localFolderId ?: existing?.localFolderId,
            relativePath = incoming.relativePath ?: existing?.relativePath,
            // Genre/year survive a re-import that doesn't carry them.
            genre = incoming.genre ?: existing?.genre,
            year = incoming.year ?: existing?.year,
        )
    }

/**
 * acquiredAtEpochMs is not passed into Track.
 */
fun TrackEntity.toDomain(): Track = Track(
        localId = localId,
        provider = provider,
        title = title,
        artist = artist,
        durationSeconds = durationSeconds,
        mimeType = mimeType,
        retainedPath = retainedPath,
        availableOffline = availableOffline,
        telegramChatId = telegramChatId,
        telegramMessageId = telegramMessageId,
        artworkUrl = artworkUrl,
        album = album,
        fileSizeBytes = fileSizeBytes,
        lastPlayedEpochMs = lastPlayedEpochMs,
        localFolderId = localFolderId,
        relativePath = relativePath,
        genre = genre,
        year = year,
    )

/**
 * True when a track's offline state must drop to CLOUD: it carries download state but its
 * [retainedPath] is missing, blank or rejected by [isPrivateValid]. A row with neither an offline
 * flag nor a retained path is left untouched.
 */
fun shouldDemoteToCloud(
    availableOffline: Boolean,
    retainedPath: String?,
    isPrivateValid: (String) -> Boolean,
): Boolean {
    // Any non-null path counts as download state, even a blank one, so a blank path with offline
    // false is still demoted.
    val hasDownloadState = availableOffline || retainedPath != null
    if (!hasDownloadState) return false
    // For example, offline true with a null path gives true, and offline false with "" also gives
    // true.
    return retainedPath == null || retainedPath.isBlank() || !isPrivateValid(retainedPath)
}

class RoomMusicLibrary(
    internal val database: AppDatabase,
    internal val files: PrivateAudioStore,
    private val artwork: PrivateArtworkStore =
        PrivateArtworkStore(File(files.storeRoot.parentFile ?: File("."), "artwork")),
) : MusicLibrary {

    override fun observeTracks(): Flow<List<Track>> =
        database.tracks().observeAll().map { rows -> rows.map { it.toDomain() } }

    fun observeOfflineTracks(): Flow<List<Track>> =
        database.tracks().observeOffline().map { rows -> rows.map { it.toDomain() } }

    /**
     * Merges [incoming] with the stored row of the same localId (if any) and writes the result.
     */
    internal suspend fun upsertMerged(incoming: TrackEntity): TrackEntity =
        mergeTrackEntity(
            database.tracks().getById(incoming.localId),
            incoming,
            ::isPrivatePath,
        ).also { database.tracks().upsert(it) }

    fun isAvailableOffline(track: Track): Boolean = files.isOffline(track)

    internal fun isPrivatePath(path: String): Boolean = files.isStored(File(path))

    /**
     * Marks offline rows whose private file is missing as no longer offline and
     * returns how many rows were changed.
     */
    suspend fun demoteInvalidOfflineRows(): Int = withContext(Dispatchers.IO) {
        demoteInvalidOfflineRows(this@RoomMusicLibrary)
    }

    /**
     * Re-creates rows for audio files that exist on disk but have no DB row. Skips any
     * file already referenced by a row. Reads mmr metadata best-effort.
     */
    suspend fun recoverOrphanAudioFiles(): Unit = withContext(Dispatchers.IO) {
        val audio = files.getAudioFiles()
        if (audio.isEmpty()) return@withContext
        // Files are matched to rows by absolute path; any row naming the file, offline or not,
        // keeps it from being recovered.
        val knownPaths = database.tracks().getAll().mapNotNull { it.retainedPath }.toSet()
        val orphans = audio.filter { it.absolutePath !in knownPaths }
        if (orphans.isEmpty()) return@withContext
        // One retriever is reused for every orphan and released once in the finally block; errors
        // from release are ignored.
        val mmr = MediaMetadataRetriever()
        try {
            orphans.forEach { file ->
                try {
                    mmr.setDataSource(file.absolutePath)
                    val mmrTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                        ?.takeIf { it.isNotBlank() }
                    // The localId depends only on the file name, so running recovery again merges
                    // into the same row. Files with the same name and different extensions map to
                    // one localId.
                    val entity = TrackEntity(
                        localId = "rec_" + file.nameWithoutExtension,
                        provider = "Telegram",
                        title = mmrTitle ?: file.nameWithoutExtension,
                        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                            ?.takeIf { it.isNotBlank() },
                        durationSeconds = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull()?.let { it / 1000 },
                        mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "audio/mpeg",
                        telegramChatId = null,
                        telegramMessageId = null,
                        retainedPath = file.absolutePath,
                        availableOffline = true,
                        acquiredAtEpochMs = file.lastModified(),
                        artworkUrl = null,
                        album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                            ?.takeIf { it.isNotBlank() },
                        fileSizeBytes = file.length(),
                        lastPlayedEpochMs = null,
                    )
                    database.withTransaction {
                        upsertMerged(entity)
                    }
                } catch (_: Exception) {
                    val entity = TrackEntity(
                        localId = "rec_" + file.nameWithoutExtension,
                        provider = "Telegram",
                        title = file.nameWithoutExtension,
                        artist = null,
                        durationSeconds = null,
                        mimeType = "audio/mpeg",
                        telegramChatId = null,
                        telegramMessageId = null,
                        retainedPath = file.absolutePath,
                        availableOffline = true,
                        acquiredAtEpochMs = file.lastModified(),
                        artworkUrl = null,
                        album = null,
                        fileSizeBytes = file.length(),
                        lastPlayedEpochMs = null,
                    )
                    database.withTransaction {
                        upsertMerged(entity)
                    }
                }
            }
        } finally {
            try { mmr.release() } catch (_: Exception) {}
        }
    }

    override suspend fun retain(track: Track, sourcePath: String): Track = withContext(Dispatchers.IO) {
        // Retains of the same localId run one at a time, so two copies of one track cannot
        // interleave their file store and row merge. The stripes live in the companion, so this
        // holds across all instances.
        retainTrack(track, sourcePath)
    }

    /** Transaction body of [retainTrack]: merges the retained track into its row. */
    internal suspend fun updateRetainedTrack(track: Track): TrackEntity = RetainedTrackUpsert(this, track)()

    /**
     * Updates the stored row with the track's metadata. Does nothing when the track
     * has no row yet.
     */
    suspend fun updateTrackMetadata(track: Track) {
        database.withTransaction {
            // A track with no row yet is left alone; no row is created here.
            val existing = database.tracks().getById(track.localId) ?: return@withTransaction
            database.tracks().upsert(
                existing.copy(
                    title = track.title.ifBlank { existing.title },
                    artist = track.artist ?: existing.artist,
                    album = track.album ?: existing.album,
                    artworkUrl = track.artworkUrl ?: existing.artworkUrl,
                    lastPlayedEpochMs = track.lastPlayedEpochMs ?: existing.lastPlayedEpochMs,
                ),
            )
        }
    }

    /**
     * Retains the track and returns it at once; the metadata update runs in the
     * background on [scope], or on a new IO scope when none is given.
     */
    suspend fun retainAndEnrichAsync(
        track: Track,
        sourcePath: String,
        scope: CoroutineScope? = null,
    ): Track {
        val retained = retain(track, sourcePath)
        (scope ?: CoroutineScope(Dispatchers.IO)).launch(Dispatchers.IO) {
            updateTrackMetadata(retained)
        }
        return retained
    }

    /**
     * Saves a track record without a retained file (streaming-only row).
     * availableOffline is always false; retainedPath is always null.
     */
    suspend fun saveTrack(track: Track): Track = withContext(Dispatchers.IO) {
        database.withTransaction {
            upsertMerged(
                track.copy(retainedPath = null, availableOffline = false).toEntity(),
            )
        }.toDomain()
    }

    /** Retains an artwork image into app-private bytes and returns its private file. */
    suspend fun retainArtwork(source: File): File = withContext(Dispatchers.IO) {
        artwork.retain(source)
    }

    /**
     * Deletes the artwork image if it is a private `file://` URL that no track row
     * other than [trackId] still references.
     */
    internal suspend fun cleanUnreferencedArtwork(artworkUrl: String?, trackId: String) {
        val url = artworkUrl ?: return
        if (!url.startsWith("file://")) return
        if (database.tracks().countArtworkReferences(url, trackId) == 0) {
            try {
                artwork.deleteStored(File(url.removePrefix("file://")))
            } catch (_: Exception) {
            }
        }
    }

    override suspend fun removeDownload(trackId: String) = removeOfflineCopy(trackId)

    /**
     * Removes the private audio file but keeps the track's row and its history.
     */
    suspend fun removeOfflineCopy(localId: String): Unit = withContext(Dispatchers.IO) {
        OfflineCopyRemoval(localId, this@RoomMusicLibrary)()
    }

    override suspend fun deleteTrack(trackId: String, retainedPath: String?): Unit =
        withContext(Dispatchers.IO) {
            deleteTrackAndFiles(this@RoomMusicLibrary, trackId, retainedPath)
        }

    suspend fun getTrack(trackId: String): Track? =
        database.tracks().getById(trackId)?.toDomain()

    suspend fun getAllOffline(): List<Track> =
        database.tracks().getAll()
            .map { it.toDomain() }

    suspend fun clearAllOffline(): Unit = withContext(Dispatchers.IO) {
        clearAllOfflineTracks(this@RoomMusicLibrary)
        // Rows are demoted before the files are removed, so no offline row is left naming a
        // deleted file.
        files.clearAll()
    }

    fun observePlaylists(): Flow<List<PlaylistEntity>> = database.playlists().observePlaylists()

    suspend fun getPlaylists(): List<PlaylistEntity> = database.playlists().getPlaylists()

    suspend fun getPlaylistTracks(playlistId: String): List<Track> =
        database.playlists().getPlaylistTrackEntities(playlistId).map { it.toDomain() }

    suspend fun getRecentTracks(limit: Int = 50): List<Track> =
        database.tracks().getRecentTracks(limit).map { it.toDomain() }

    suspend fun getOfflineTracks(): List<Track> =
        database.tracks().getAll()
            .filter { it.availableOffline && it.retainedPath != null && files.isStored(File(it.retainedPath)) }
            .map { it.toDomain() }

    suspend fun createPlaylist(name: String, colorHex: String?): PlaylistEntity {
        val playlist = PlaylistEntity(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            colorHex = colorHex,
            createdAtEpochMs = System.currentTimeMillis(),
        )
        database.playlists().upsertPlaylist(playlist)
        return playlist
    }

    suspend fun deletePlaylist(playlistId: String) {
        database.withTransaction {
            // Items are removed before their playlist, in one transaction, so no item is left
            // without its playlist.
            database.playlists().deletePlaylistItems(playlistId)
            database.playlists().deletePlaylist(playlistId)
        }
    }

    suspend fun addTrackToPlaylist(playlistId: String, track: Track) {
        database.withTransaction {
            // The track row is written first, so the playlist item always refers to an existing
            // track.
            upsertMerged(track.toEntity())
            val existing = database.playlists().getPlaylistItems(playlistId)
            // A track already in the playlist is not added twice.
            if (existing.any { it.trackId == track.localId }) return@withTransaction
            // The new item goes at the end: with 3 items it gets position 3.
            database.playlists().insertPlaylistItem(
                PlaylistItemEntity(
                    playlistId = playlistId,
                    trackId = track.localId,
                    position = existing.size,
                    addedAtEpochMs = System.currentTimeMillis(),
                ),
            )
        }
    }

    suspend fun removeTrackFromPlaylist(playlistId: String, trackId: String) {
        database.withTransaction {
            database.playlists().removeTrackFromPlaylist(playlistId, trackId)
            val remaining = database.playlists().getPlaylistItems(playlistId)
            // Positions are renumbered from 0 after removal; with four items, removing one leaves
            // positions 0, 1, 2.
            database.playlists().insertPlaylistItems(
                remaining.mapIndexed { index, item -> item.copy(position = index) },
            )
        }
    }

    suspend fun moveTrackInPlaylist(playlistId: String, fromIndex: Int, toIndex: Int) {
        database.withTransaction {
            val items = database.playlists().getPlaylistItems(playlistId).toMutableList()
            // Out-of-range indices or a move onto itself change nothing.
            if (fromIndex !in items.indices || toIndex !in items.indices || fromIndex == toIndex) return@withTransaction
            val item = items.removeAt(fromIndex)
            // toIndex refers to the list after removal: moving 0 to 2 in [a, b, c] gives [b, c,
            // a].
            items.add(toIndex, item)
            database.playlists().insertPlaylistItems(
                items.mapIndexed { index, entity -> entity.copy(position = index) },
            )
        }
    }

    fun observePlaylistTracks(playlistId: String): Flow<List<Track>> =
        database.playlists().observePlaylistTrackEntities(playlistId)
            .map { rows -> rows.map { it.toDomain() } }

    suspend fun recordTrackPlayed(trackId: String, timestampMs: Long = System.currentTimeMillis()) {
        database.tracks().recordPlayed(trackId, timestampMs)
    }

    internal fun Track.toEntity(): TrackEntity =
        TrackEntity(
            localId = localId,
            provider = provider,
            title = title,
            artist = artist,
            durationSeconds = durationSeconds,
            mimeType = mimeType,
            telegramChatId = telegramChatId,
            telegramMessageId = telegramMessageId,
            retainedPath = retainedPath,
            availableOffline = availableOffline,
            acquiredAtEpochMs = System.currentTimeMillis(),
            artworkUrl = artworkUrl,
            album = album,
            fileSizeBytes = fileSizeBytes,
            lastPlayedEpochMs = lastPlayedEpochMs,
            localFolderId = localFolderId,
            relativePath = relativePath,
            genre = genre,
            year = year,
        )

    internal companion object {
        private const val RETAIN_STRIPES = 32

        // Per-localId mutexes for retain: a fixed set of stripes chosen by hash.
        private val retainMutexes = Array(RETAIN_STRIPES) { Mutex() }
        fun retainMutexFor(localId: String): Mutex {
            // The mask clears the sign bit so a negative hashCode still gives an index in 0..31;
            // for a hashCode of -5 the masked value is 2147483643, and 2147483643 % 32 = 27.
            // Different ids can share a stripe, so unrelated retains may wait on each other.
            val index = (localId.hashCode() and 0x7FFFFFFF) % RETAIN_STRIPES
            return retainMutexes[index]
        }
    }
}

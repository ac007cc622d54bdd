/*
 * Downloads one track's audio through the TDLib engine in the background, keeps the file in the
 * private library, then tries to add a cover from the Telegram message thumbnail or, failing that,
 * from metadata enrichment. doWork reads the track id, file id, title and artist from the input
 * data and records status in the downloads table. The row is deleted on success, or when the track
 * is already offline, and is left FAILED or PAUSED otherwise. The lazy properties share one
 * database and audio store, and the library wraps both.
 */
package xyz.ixberix.teletune.download

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import xyz.ixberix.teletune.data.AppDatabase
import xyz.ixberix.teletune.data.DatabaseProvider
import xyz.ixberix.teletune.data.PrivateArtworkStore
import xyz.ixberix.teletune.data.PrivateAudioStore
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.player.AudioPlayerHolder
import xyz.ixberix.teletune.search.MetadataEnricher
import xyz.ixberix.teletune.telegram.TdLibEngine
import xyz.ixberix.teletune.telegram.TdLibEngineHolder

class TrackDownloadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Each store is built only on first use inside doWork, and library reuses these same database
     * and filesStore instances.
     */
    private val database: AppDatabase by lazy { DatabaseProvider.get(applicationContext) }
    private val filesStore: PrivateAudioStore by lazy { PrivateAudioStore(applicationContext) }
    private val artworkStore: PrivateArtworkStore by lazy { PrivateArtworkStore(applicationContext) }
    private val library: RoomMusicLibrary by lazy {
        RoomMusicLibrary(
            database = database,
            files = filesStore
        )
    }

    /**
     * The engine comes from TdLibEngineHolder rather than being constructed here.
     */
    private val engine: TdLibEngine by lazy {
        TdLibEngineHolder.getOrCreate(applicationContext)
    }

    companion object {
        /**
         * These are the input data keys; KEY_TRACK_ID is also the only key in the output data on
         * success.
         */
        const val KEY_TRACK_ID = "key_track_id"
        const val KEY_FILE_ID = "key_file_id"
        const val KEY_TITLE = "key_title"
        const val KEY_ARTIST = "key_artist"
        const val TAG = "TrackDownloadWorker"
    }

    override suspend fun doWork(): Result {
        val trackId = inputData.getString(KEY_TRACK_ID) ?: return Result.failure()
        // 0 stands for no file id supplied, which triggers the lookup further down.
        var fileId = inputData.getInt(KEY_FILE_ID, 0)
        val title = inputData.getString(KEY_TITLE) ?: "Brano"
        val artist = inputData.getString(KEY_ARTIST)

        // Foreground service and notify progress (0%)
        val notificationId = (trackId.hashCode() and 0x7FFFFFFF)
        try {
            val foregroundInfo = DownloadNotificationHelper.createForegroundInfo(
                context = applicationContext,
                trackId = notificationId,
                title = title,
                artist = artist,
                progress = 0,
                workId = id
            )
            // setForeground can throw, so a failure here is caught and the download still runs.
            setForeground(foregroundInfo)
        } catch (e: Exception) {
            // Running in the foreground is optional; log and continue
            Log.w(TAG, "Unable to run in foreground: ${e.message}")
        }

        // Transition to DOWNLOADING
        database.downloads().updateProgress(
            trackId = trackId,
            status = "DOWNLOADING",
            progress = 0
        )

        val existingTrack = library.getTrack(trackId)
        // If the track is already offline, its queue row is removed and the work succeeds without
        // downloading again.
        if (existingTrack != null && library.isAvailableOffline(existingTrack)) {
            database.downloads().delete(trackId)
            return Result.success()
        }
        if (fileId == 0) {
            // With no id in the input or stored, it is resolved from the track's chat and message;
            // when that finds nothing, nothing can be downloaded and the row is marked FAILED.
            val chatId = existingTrack?.telegramChatId
            val messageId = existingTrack?.telegramMessageId
            // With no library track, chatId and messageId are null, so this falls straight through
            // to the FAILED branch.
            fileId = existingTrack?.telegramFileId
                ?: (if (chatId != null && messageId != null) engine.resolveAudioFileId(chatId, messageId) else null)
                ?: run {
                    database.downloads().updateProgress(trackId = trackId, status = "FAILED", progress = 0, error = "Brano non disponibile")
                    return Result.failure()
                }
        }

        // A track not yet in the library is built from the input data, with zero duration and
        // size.
        var track = existingTrack ?: Track(
            localId = trackId,
            title = title,
            artist = artist,
            durationSeconds = 0L,
            fileSizeBytes = 0L,
            telegramFileId = fileId
        )
        // Track as requested, before the downloaded file is retained
        val sourceTrack = track

        // Any exception below, including cancellation while waiting, lands in the catch block at
        // the end.
        return try {
            // Start the TDLib download and wait for the local file
            val completabledeferred = CompletableDeferred<File>()
            // The callback only completes the deferred; the await below suspends doWork until the
            // engine hands over the file.
            engine.downloadAudio(fileId, track) { file ->
                completabledeferred.complete(file)
            }

            val downloadedFile: File = completabledeferred.await()

            // A missing or zero-length file counts as a failed download.
            if (downloadedFile.exists() && downloadedFile.length() > 0) {
                // retain returns the updated track, which replaces the local copy used for the
                // later metadata steps.
                track = library.retain(track, downloadedFile.absolutePath)
            } else {
                database.downloads().updateProgress(
                    trackId = trackId,
                    status = "FAILED",
                    progress = 0,
                    error = "File vuoto o inesistente"
                )
                return Result.failure()
            }

            try {
                // The file is already retained, so the engine's copy is removed and any error
                // doing so is ignored.
                engine.deleteFile(fileId)
            } catch (_: Exception) {}

            var coverResolved = false
            try {
                val msgChatId = sourceTrack.telegramChatId
                val msgId = sourceTrack.telegramMessageId
                // The chat and message ids come from the track as requested, and a zero in either
                // is treated like a missing id.
                if (msgChatId != null && msgId != null && msgChatId != 0L && msgId != 0L) {
                    val thumbFileId = engine.resolveThumbnailFileId(msgChatId, msgId)
                    if (thumbFileId != null) {
                        val thumbFile = engine.downloadThumbnail(thumbFileId)

                        if (thumbFile != null && thumbFile.exists() && thumbFile.length() > 0) {
                            // The thumbnail is copied into the artwork store, its file URI is
                            // saved on the track, and the engine's thumbnail copy is deleted
                            // afterwards.
                            val artworkFile = library.retainArtwork(thumbFile)
                            track = track.copy(artworkUrl = artworkStore.toFileUri(artworkFile))
                            library.updateTrackMetadata(track)
                            try {
                                engine.deleteFile(thumbFileId)
                            } catch (_: Exception) {}
                            coverResolved = true
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Native Telegram cover extraction failed: ${e.message}")
            }

            val missingMetadata = track.artworkUrl.isNullOrBlank() || track.album.isNullOrBlank()
            // Enrichment runs only when no Telegram cover was set and either the artwork or the
            // album is still blank.
            if (!coverResolved && missingMetadata) {
                try {
                    val enrichedTrack = MetadataEnricher.enrich(track)
                    // The result is written only if enrichment changed the artwork or the album,
                    // and its errors leave the track unchanged.
                    if (enrichedTrack.artworkUrl != track.artworkUrl || enrichedTrack.album != track.album) {
                        library.updateTrackMetadata(enrichedTrack)
                        track = enrichedTrack
                    }
                } catch (_: Exception) {}
            }

            // If a player exists, its queue entry is swapped for the downloaded version of the
            // track.
            AudioPlayerHolder.instance?.replaceQueueTrack(track)

            database.downloads().delete(trackId)

            val output = workDataOf(KEY_TRACK_ID to trackId)
            Result.success(output)
        } catch (e: Exception) {
            Log.e(TAG, "Error executing download worker for track $trackId: ${e.message}", e)
            // isStopped separates a stop request, which becomes PAUSED, from a real error, which
            // becomes FAILED with the exception message.
            if (isStopped) {
                database.downloads().updateProgress(
                    trackId = trackId,
                    status = "PAUSED",
                    progress = 0,
                    error = "Download interrotto"
                )
            } else {
                database.downloads().updateProgress(
                    trackId = trackId,
                    status = "FAILED",
                    progress = 0,
                    error = e.message
                )
            }
            Result.failure()
        }
    }
}

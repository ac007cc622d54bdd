package xyz.ixberix.teletune.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import xyz.ixberix.teletune.domain.FolderNode
import xyz.ixberix.teletune.domain.LocalDiscoveryData
import xyz.ixberix.teletune.domain.LocalFolder
import xyz.ixberix.teletune.domain.LocalMusicRepository
import xyz.ixberix.teletune.domain.Track

class LocalMusicRepositoryImpl(
    private val context: Context,
    private val localFolderDao: LocalFolderDao,
    internal val trackDao: TrackDao,
    private val artworkStore: PrivateArtworkStore
) : LocalMusicRepository {

    /**
     * Each emission of the folder table is mapped row by row, so observers see a fresh list
     * whenever the table changes.
     */
    override fun observeMonitoredFolders(): Flow<List<LocalFolder>> =
        localFolderDao.observeAll().map { list -> list.map { it.toDomain() } }

    override suspend fun addFolder(treeUri: Uri, displayName: String): Result<LocalFolder> = withContext(Dispatchers.IO) {
        runCatching {
            // Take persistable read permission so it survives app restart
            val contentResolver = context.contentResolver
            val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            contentResolver.takePersistableUriPermission(treeUri, takeFlags)

            // nameUUIDFromBytes is deterministic for the same bytes, so adding the same tree URI
            // twice yields the same id and the upsert replaces the existing row instead of
            // creating a second one.
            val folderId = UUID.nameUUIDFromBytes(treeUri.toString().toByteArray()).toString()
            val now = System.currentTimeMillis()
            val entity = LocalFolderEntity(
                id = folderId,
                treeUri = treeUri.toString(),
                displayName = displayName,
                trackCount = 0,
                addedAtEpochMs = now,
                lastScannedEpochMs = 0L,
                isPermissionValid = true
            )
            // The row must exist before the scan, because scanFolder looks the folder up by id and
            // returns 0 if it is missing.
            localFolderDao.upsert(entity)
            
            // Scan folder immediately
            scanFolder(folderId)
            
            // The result of scanFolder is discarded, so a failed scan does not fail addFolder, and
            // the returned folder carries the values as inserted (trackCount 0, lastScannedEpochMs
            // 0).
            entity.toDomain()
        }
    }

    override suspend fun removeFolder(folderId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Release persistable URI permission
            val folder = localFolderDao.getById(folderId)
            if (folder != null) {
                // The inner runCatching swallows a failed permission release, so the tracks and
                // folder row are still deleted afterwards.
                runCatching {
                    val uri = Uri.parse(folder.treeUri)
                    context.contentResolver.releasePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
            
            // Delete the folder's tracks before the folder itself
            trackDao.deleteTracksByFolderId(folderId)
            localFolderDao.delete(folderId)
        }
    }

    override suspend fun scanFolder(folderId: String, onProgress: (Int, Int) -> Unit): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            // An unknown id, a tree that cannot be opened and an unreadable root all end the scan
            // with 0 rather than an error; the last two also mark the folder's permission as
            // invalid.
            val folderEntity = localFolderDao.getById(folderId) ?: return@runCatching 0
            val treeUri = Uri.parse(folderEntity.treeUri)
            val rootDocument = DocumentFile.fromTreeUri(context, treeUri) ?: run {
                localFolderDao.updatePermissionStatus(folderId, false)
                return@runCatching 0
            }
            
            if (!rootDocument.canRead()) {
                localFolderDao.updatePermissionStatus(folderId, false)
                return@runCatching 0
            }
            // A readable root sets the flag back to true, so a folder that regains access recovers
            // on its next scan.
            localFolderDao.updatePermissionStatus(folderId, true)

            val scannedTracksList = mutableListOf<TrackEntity>()
            val currentScanTime = System.currentTimeMillis()

            suspend fun recursivelyScan(docFolder: DocumentFile, currentRelativePath: String) {
                for (child in docFolder.listFiles()) {
                    if (child.isDirectory) {
                        // A directory without a name is given "Folder", so a path segment is never
                        // null.
                        val childName = child.name ?: "Folder"
                        val childRelativePath = if (currentRelativePath.isEmpty()) childName else "$currentRelativePath/$childName"
                        recursivelyScan(child, childRelativePath)
                    } else if (child.isFile) {
                        val name = child.name
                        if (name != null && MetadataRetrieverHelper.isSupportedAudio(name, child.type)) {
                            // Metadata gets the immediate parent directory's name, falling back to
                            // the folder's display name when that is null.
                            val folderName = docFolder.name ?: folderEntity.displayName
                            val metadata = MetadataRetrieverHelper.extractMetadata(context, child.uri, name, folderName, artworkStore)
                            
                            // Stable Track ID based on its URI
                            val trackId = "local_${UUID.nameUUIDFromBytes(child.uri.toString().toByteArray())}"
                            // A file a.mp3 at the root gives "a.mp3"; inside Rock/Live it gives
                            // "Rock/Live/a.mp3", the form buildNodeTree splits on '/'.
                            val relativePathText = if (currentRelativePath.isEmpty()) name else "$currentRelativePath/$name"

                            val trackEntity = TrackEntity(
                                trackId,
                                "local",
                                metadata.title,
                                metadata.artist,
                                metadata.durationSeconds,
                                metadata.mimeType,
                                null,
                                null,
                                child.uri.toString(),
                                true,
                                currentScanTime,
                                metadata.artworkUrl,
                                metadata.album,
                                child.length(),
                                trackDao.getById(trackId)?.lastPlayedEpochMs,
                                folderId,
                                relativePathText,
                                metadata.genre,
                                metadata.year
                            )
                            scannedTracksList.add(trackEntity)
                            // Each track is written as soon as it is found, so an exception later
                            // in the walk leaves the rows written so far, but the stale-row
                            // cleanup and stats update below are then skipped.
                            trackDao.upsert(trackEntity)
                            // The total is passed as -1 because the walk does not count files in
                            // advance.
                            onProgress(scannedTracksList.size, -1) // count unknown during search
                        }
                    }
                }
            }

            recursivelyScan(rootDocument, "")
            // Rows of files that are no longer in the folder are removed.
            val foundIds = scannedTracksList.map { it.localId }.toSet()
            // Only rows belonging to this folder are checked, and any whose id was not produced in
            // this walk is deleted.
            trackDao.getTracksByFolderId(folderId).filter { it.localId !in foundIds }.forEach { trackDao.delete(it.localId) }
            
            localFolderDao.updateScanStats(
                folderId,
                scannedTracksList.size,
                System.currentTimeMillis()
            )
            
            scannedTracksList.size
        }
    }

    override suspend fun rescanAllFolders(): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val all = localFolderDao.getAll()
            var total = 0
            for (folder in all) {
                // getOrDefault makes a failed folder count as 0, so one bad folder does not stop
                // the others from being scanned.
                total += scanFolder(folder.id).getOrDefault(0)
            }
            total
        }
    }

    override suspend fun getFolderHierarchy(folderId: String?): Result<FolderNode> = withContext(Dispatchers.IO) {
        loadFolderHierarchy(folderId)
    }

    override fun observeLocalDiscoveryHub(): Flow<LocalDiscoveryData> =
        LocalDiscoveryFlow(trackDao.observeAll(), this)

    override suspend fun getTracksByAlbum(album: String): Result<List<Track>> = withContext(Dispatchers.IO) {
        runCatching {
            trackDao.getTracksByAlbum(album).map { it.toDomain() }
        }
    }

    override suspend fun getTracksByGenre(genre: String): Result<List<Track>> = withContext(Dispatchers.IO) {
        runCatching {
            trackDao.getTracksByGenre(genre).map { it.toDomain() }
        }
    }

    internal fun buildNodeTree(rootName: String, tracks: List<Track>): FolderNode {
        // Build node tree from paths
        val rootNodeMutable = MutableFolderNode(rootName, "")
        for (track in tracks) {
            // A track without a relative path falls back to its title, which is split on '/' like
            // a path.
            val path = track.relativePath ?: track.title
            val parts = path.split('/')
            // A single segment means the file sits directly in the root, so it is attached there.
            if (parts.size <= 1) {
                rootNodeMutable.tracks.add(track)
            } else {
                var currentNode = rootNodeMutable
                // Every segment except the last (the file name) is a folder; for "Rock/Live/a.mp3"
                // this creates or reuses Rock with fullPath "Rock", then Live with "Rock/Live",
                // and the track lands in Live.
                for (i in 0 until parts.size - 1) {
                    val part = parts[i]
                    // getOrPut keys by segment name, so tracks sharing a directory merge into one
                    // node; mutableMapOf keeps insertion order, so subfolders appear in the order
                    // first seen.
                    val nextNode = currentNode.subFolders.getOrPut(part) {
                        MutableFolderNode(part, if (currentNode.fullPath.isEmpty()) part else "${currentNode.fullPath}/$part")
                    }
                    currentNode = nextNode
                }
                currentNode.tracks.add(track)
            }
        }
        
        return rootNodeMutable.toImmutable()
    }

    /** Acquisition times of the rows seen by [toDomain]; Track itself does not carry one. */
    private val acquiredAtByTrackId = ConcurrentHashMap<String, Long>()

    internal fun getAcquiredAtEpochMs(track: Track): Long? = acquiredAtByTrackId[track.localId]

    private class MutableFolderNode(
        val name: String,
        val fullPath: String,
        val subFolders: MutableMap<String, MutableFolderNode> = mutableMapOf(),
        val tracks: MutableList<Track> = mutableListOf()
    ) {
        /**
         * Converts depth-first, copying each node's track list into a new list.
         */
        fun toImmutable(): FolderNode {
            return FolderNode(
                name,
                fullPath,
                "",
                subFolders.values.map { it.toImmutable() },
                tracks.toList()
            )
        }
    }

    internal fun LocalFolderEntity.toDomain() = LocalFolder(
        id = id,
        treeUri = treeUri,
        displayName = displayName,
        trackCount = trackCount,
        addedAtEpochMs = addedAtEpochMs,
        lastScannedEpochMs = lastScannedEpochMs,
        isPermissionValid = isPermissionValid
    )

    /**
     * Every conversion also records the row's acquisition time, overwriting any earlier value for
     * the same id.
     */
    internal fun TrackEntity.toDomain() = Track(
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
        year = year
    ).also { acquiredAtByTrackId[localId] = acquiredAtEpochMs }
}

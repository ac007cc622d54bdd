package xyz.ixberix.teletune.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.isAvailableOffline
import xyz.ixberix.teletune.domain.isPrivateOfflineCopy

/**
 * Owns the app-private offline-audio directory.
 *
 * Copies go through a .part temp file committed by rename.
 */
class PrivateAudioStore(private val root: File) {
    constructor(context: Context) : this(offlineStoreRoot(context))

    init {
        root.mkdirs()
    }

    /** The app-private directory all offline playback files must live in to be played offline. */
    val storeRoot: File get() = root

    /** Current offline-audio files (non-empty, non-temp). */
    @Synchronized
    fun getAudioFiles(): List<File> = root.listFiles()
        ?.filter { it.isFile && it.length() > 0L && !it.name.startsWith(".") }
        .orEmpty()

    /** Whether [file] is a current offline-audio file; delegates to the universal predicate. */
    fun isStored(file: File): Boolean = isPrivateOfflineCopy(true, file.path, root)

    /** Whether [track] has a usable offline copy; delegates to the universal predicate. */
    fun isOffline(track: Track): Boolean = track.isAvailableOffline(root)

    /** Deletes [file] only when it is a file directly inside the store directory. */
    fun deleteStored(file: File): Boolean = try {
        // Canonical comparison limits deletion to direct children of root; subdirectories and
        // paths that cannot be resolved are refused.
        file.parentFile?.canonicalPath == root.canonicalPath && file.isFile && file.delete()
    } catch (_: IOException) {
        false
    }

    /**
     * Copies [source] into the store under a generated UUID name and returns the stored file,
     * or [source] itself when it already is a current offline-audio file (idempotent). Copies
     * through a ".part" temp file committed by rename; deletes the temp file on failure.
     */
    @Synchronized
    fun retain(source: File, extension: String?): File {
        // The source may still be receiving its first write; wait briefly for it.
        awaitSourceReady(source)
        require(source.isFile && source.length() > 0L) {
            "Source audio does not exist or is empty: ${source.absolutePath}"
        }
        // Returning an existing store file keeps retain idempotent. Other sources always get a new
        // copy.
        if (isStored(source)) return source

        // A null extension becomes ".mp3", "m4a" becomes ".m4a", and ".ogg" is kept as is.
        val normalizedExtension = extension?.let { if (it.startsWith('.')) it else ".$it" } ?: ".mp3"
        // Names are random, so retaining the same source twice from outside the store yields two
        // separate copies.
        val destination = File(root, UUID.randomUUID().toString() + normalizedExtension)
        val partial = File(root, ".${destination.name}.part")
        try {
            source.inputStream().use { input -> partial.outputStream().use { output -> input.copyTo(output) } }
            // Comparing lengths catches a truncated copy. A false from renameTo becomes an
            // IOException so the temp file is deleted.
            if (!partial.exists() || partial.length() == 0L || partial.length() != source.length() ||
                !partial.renameTo(destination)
            ) {
                throw IOException("Unable to commit retained audio")
            }
        } catch (error: IOException) {
            partial.delete()
            throw error
        }
        return destination
    }

    /**
     * Bounded readiness poll for the source (up to five 60ms sleeps). Interruption is honored by
     * restoring the flag and stopping; the caller then checks the source as it is.
     */
    private fun awaitSourceReady(source: File) {
        // Returns as soon as the source is non-empty. In the worst case it waits five times 60 ms,
        // about 300 ms.
        repeat(SOURCE_READY_MAX_ATTEMPTS) {
            if (source.exists() && source.length() > 0L) return
            try {
                Thread.sleep(SOURCE_READY_POLL_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }
        }
    }

    /** Deletes every file in the store directory. */
    @Synchronized
    fun clearAll() {
        // Also removes ".part" temp files and anything else directly inside root.
        root.listFiles()?.forEach { it.delete() }
    }

    private companion object {
        private const val SOURCE_READY_MAX_ATTEMPTS = 5
        private const val SOURCE_READY_POLL_MS = 60L
    }
}

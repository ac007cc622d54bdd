package xyz.ixberix.teletune.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** Private app-data store for local artwork copies. */
class PrivateArtworkStore(private val root: File) {
    constructor(context: Context) : this(artworkStoreRoot(context))

    init {
        root.mkdirs()
    }

    /** Returns the SHA-256 digest for the supplied artwork file. */
    fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex characters, so the 32-byte SHA-256 digest yields a
        // 64-character name.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    /** Copies [source] into the artwork store and returns the content-addressed stored file. */
    @Synchronized
    fun retain(source: File): File {
        require(source.isFile && source.length() > 0L) {
            "Source artwork file does not exist or is empty: ${source.absolutePath}"
        }
        // A file already inside the store is returned as is, without hashing or copying it again.
        if (isStored(source)) return source

        val digest = computeSha256(source)
        // The name is the content hash, so identical bytes always map to one file and retaining
        // the same artwork twice reuses it. The suffix is always ".jpg", whatever the real format.
        val destination = File(root, "$digest.jpg")
        if (destination.exists() && destination.length() > 0L) return destination

        // The temp file sits in the same directory, so the final name only appears through the
        // rename, never half-written.
        val partial = File(root, ".${destination.name}.part")
        try {
            source.inputStream().use { input ->
                partial.outputStream().use { output -> input.copyTo(output) }
            }
            // The length check catches a short copy. renameTo reports failure by returning false,
            // so it is turned into an IOException that the catch below can clean up.
            if (!partial.exists() || partial.length() == 0L || partial.length() != source.length() ||
                !partial.renameTo(destination)
            ) {
                throw IOException("Unable to commit retained artwork")
            }
        } catch (error: IOException) {
            // Only IOException removes the temp file; other exceptions leave it behind.
            partial.delete()
            throw error
        }

        return destination
    }

    /** Stores already-fetched artwork [bytes] and returns the stored file. */
    @Synchronized
    fun retainBytes(bytes: ByteArray): File {
        require(bytes.isNotEmpty()) { "Artwork bytes must not be empty" }
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString(separator = "") { "%02x".format(it) }
        val destination = File(root, "$digest.jpg")
        if (destination.exists() && destination.length() > 0L) return destination

        val partial = File(root, ".${destination.name}.part")
        try {
            partial.outputStream().use { it.write(bytes) }
            if (!partial.exists() || partial.length() == 0L || !partial.renameTo(destination)) {
                throw IOException("Unable to commit retained artwork bytes")
            }
        } catch (error: IOException) {
            partial.delete()
            throw error
        }

        return destination
    }

    /** Returns whether [file] is one of the privately retained artwork files. */
    fun isStored(file: File): Boolean = try {
        // Canonical paths resolve ".." and links, so only direct children of root count. A path
        // that cannot be resolved counts as not stored.
        file.parentFile?.canonicalPath == root.canonicalPath && file.isFile && file.length() > 0L
    } catch (_: IOException) {
        false
    }

    /** Deletes [file] only when it is stored privately by this store. */
    @Synchronized
    fun deleteStored(file: File): Boolean = isStored(file) && file.delete()

    /** Converts a retained artwork [file] to an absolute file URI string. */
    fun toFileUri(file: File): String = "file://${file.absolutePath}"

    /** Deletes every retained private artwork file. */
    @Synchronized
    fun clearAll() {
        // listFiles returns null when root is missing or unreadable, which deletes nothing.
        // Leftover ".part" files are removed too, and delete failures are ignored.
        root.listFiles()?.forEach { it.delete() }
    }
}

/** Returns the shared private artwork-store directory. */
fun artworkStoreRoot(context: Context): File = File(context.filesDir, "artwork")

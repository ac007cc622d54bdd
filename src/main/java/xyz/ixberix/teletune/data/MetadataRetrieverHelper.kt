/*
 * Decides whether a file looks like audio and reads its tags into a LocalMetadata. When tags are
 * missing or the file can't be read, it falls back on the file and folder names. Embedded artwork
 * is handed to PrivateArtworkStore and kept as a file URI, and extension-based MIME types fill in
 * when the tags give none.
 */
package xyz.ixberix.teletune.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.util.Locale

/** Reads the tags of a local audio file through Android's MediaMetadataRetriever. */
object MetadataRetrieverHelper {
    private val audioExtensions = setOf("mp3", "m4a", "aac", "flac", "ogg", "opus", "wav")

    data class LocalMetadata(
        val title: String,
        val artist: String?,
        val durationSeconds: Long?,
        val mimeType: String?,
        val artworkUrl: String?,
        val album: String?,
        val genre: String?,
        val year: Int?,
    )

    /**
     * Text after the last dot, lowercased: Song.MP3 gives mp3, and a name with no dot gives an
     * empty string.
     */
    private fun extensionOf(name: String) = name.substringAfterLast('.', "").lowercase(Locale.ROOT)

    fun isSupportedAudio(name: String, mimeType: String?): Boolean =
        mimeType?.startsWith("audio/") == true || extensionOf(name) in audioExtensions

    /**
     * Tags of the file at [uri]; a missing title falls back to the file name and a missing album
     * to the name of the folder that holds the file.
     */
    fun extractMetadata(
        context: Context,
        uri: Uri,
        name: String,
        folderName: String,
        artworkStore: PrivateArtworkStore,
    ): LocalMetadata {
        val retriever = MediaMetadataRetriever()
        return try {
            // Throws for a file it can't open; the catch then returns name-based metadata.
            retriever.setDataSource(context, uri)
            // The trimmed tag value, or null when the tag is missing or blank, so the ?: fallbacks
            // below also cover empty tags.
            fun tag(key: Int) = retriever.extractMetadata(key)?.trim()?.takeIf { it.isNotEmpty() }
            // Stores the picture's bytes and keeps their file URI; if storing fails, only the
            // artwork is dropped.
            val artworkUrl = retriever.embeddedPicture?.let { runCatching { artworkStore.toFileUri(artworkStore.retainBytes(it)) }.getOrNull() }
            // The duration tag is in milliseconds and is cut to whole seconds, so 215432 gives
            // 215. Artist falls back to the album artist, and the MIME type falls back to the
            // extension.
            LocalMetadata(
                title = tag(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: name.substringBeforeLast('.'),
                artist = tag(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: tag(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST),
                durationSeconds = tag(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { it / 1000 },
                mimeType = tag(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: mimeTypeOf(name),
                artworkUrl = artworkUrl,
                album = tag(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: folderName,
                genre = tag(MediaMetadataRetriever.METADATA_KEY_GENRE),
                year = tag(MediaMetadataRetriever.METADATA_KEY_YEAR)?.toIntOrNull(),
            )
        } catch (e: Exception) {
            // The same name-based fallbacks when nothing could be read: track.name.mp3 gives the
            // title track.name.
            LocalMetadata(name.substringBeforeLast('.'), null, null, mimeTypeOf(name), null, folderName, null, null)
        } finally {
            // Runs on both paths; a failure while releasing is ignored so it can't replace the
            // result.
            runCatching { retriever.release() }
        }
    }

    /**
     * Only the listed extensions get a type; anything else yields null.
     */
    private fun mimeTypeOf(name: String): String? = when (extensionOf(name)) {
        "mp3" -> "audio/mpeg"
        "m4a", "aac" -> "audio/mp4"
        "flac" -> "audio/flac"
        "ogg", "opus" -> "audio/ogg"
        "wav" -> "audio/x-wav"
        else -> null
    }
}

package xyz.ixberix.teletune.download

import java.io.File

import xyz.ixberix.teletune.domain.Track

/**
 * Completa il salvataggio del download [file] per [track]: se la traccia ha un
 * `telegramFileId` lo inoltra a [onFileId]. Ritorna [file].
 *
 * [cached] non viene usato.
 */
internal suspend fun saveDownloaded(
    file: File,
    track: Track,
    cached: Boolean,
    onFileId: (Int) -> Unit,
): File {
    // Without a telegramFileId the callback is skipped; file is returned unchanged either way.
    track.telegramFileId?.let { onFileId(it) }
    return file
}

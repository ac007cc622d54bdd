package xyz.ixberix.teletune.dlna.http

import android.net.Uri
import android.util.Log
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.withTimeoutOrNull
import xyz.ixberix.teletune.domain.Track

internal suspend fun DlnaHttpServer.serveAudioStream(trackIdParam: String, session: IHTTPSession): Response {
    // Drops the last extension only, so "42.mp3" becomes "42" and "a.b.flac" becomes "a.b"; an ID
    // with no dot is kept whole.
    val cleanId = trackIdParam.substringBeforeLast('.')
    var trackMetadata: Track = library.getTrack(cleanId) ?: return newFixedLengthResponse(
        Response.Status.NOT_FOUND, "text/plain", "Brano non trovato"
    )

    val localPath: String = if (trackMetadata.retainedPath != null && (trackMetadata.retainedPath!!.startsWith("content://") || File(trackMetadata.retainedPath!!).exists())) {
        trackMetadata.retainedPath!!
    } else {
        if (downloadCoordinator == null) {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND, "text/plain", "File non disponibile offline"
            )
        }
        
        Log.i("DlnaHttpServer", "Traccia $cleanId presente solo su cloud. Avvio download on-demand per DLNA...")
        // On timeout withTimeoutOrNull gives null, which the check below turns into a 503 rather
        // than a hang.
        val downloadedTrack: Track? = withTimeoutOrNull(45000) {
            // Attende il completamento del download on-demand del brano
            downloadCoordinator.download(trackMetadata, true).await()
        }
        
        if (downloadedTrack?.retainedPath == null || !File(downloadedTrack.retainedPath!!).exists()) {
            return newFixedLengthResponse(
                Response.Status.SERVICE_UNAVAILABLE, "text/plain", "Buffering o download da Telegram non riuscito (timeout o offline)"
            )
        }
        // Reassigned so the MIME type below is read from the downloaded track.
        trackMetadata = downloadedTrack
        downloadedTrack.retainedPath!!
    }

    // A track from a local folder is a content:// document, read through the ContentResolver: one
    // descriptor gives its length and the stream.
    val document = if (localPath.startsWith("content://")) context.contentResolver.openAssetFileDescriptor(Uri.parse(localPath), "r")!! else null
    // Each call opens a fresh stream; exactly one is opened per request, on whichever branch
    // returns.
    fun open(): InputStream = document?.createInputStream() ?: FileInputStream(localPath)
    val mimeType: String = trackMetadata.mimeType ?: "audio/mpeg"
    val fileLength = document?.length ?: File(localPath).length()
    val rangeHeader = session.headers["range"]

    if (rangeHeader != null) {
        // When parsing gives null, the request falls through to the full 200 response below.
        val range = HttpRangeHelper.parseRangeHeader(rangeHeader, fileLength)
        if (range != null) {
            val fis = open()
            fis.skip(range.start)

            val partialResponse = newFixedLengthResponse(
                Response.Status.PARTIAL_CONTENT, mimeType, fis, range.length
            )
            partialResponse.addHeader("Accept-Ranges", "bytes")
            // For example, start 100 and end 199 of a 1000-byte file give "bytes 100-199/1000".
            partialResponse.addHeader("Content-Range", "bytes ${range.start}-${range.end}/${fileLength}")
            partialResponse.addHeader("Content-Length", range.length.toString())
            return partialResponse
        }
    }

    val fis = open()
    val response = newFixedLengthResponse(
        Response.Status.OK, mimeType, fis, fileLength
    )
    response.addHeader("Accept-Ranges", "bytes")
    response.addHeader("Content-Length", fileLength.toString())
    return response
}

package xyz.ixberix.teletune.telegram

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

import org.drinkless.tdlib.TdApi

/**
 * Polls GetFile every 250 ms until a non-empty, fully downloaded file exists or timeoutMs elapses;
 * timeoutMs 1000 allows four polls.
 */
private suspend fun TdLibEngine.awaitThumbnailFile(
    result: CompletableDeferred<File?>,
    timeoutMs: Long,
    fileId: Int,
): File? {
    var waitedMs = 0L
    // Polling del file finché non è scaricato o scade il timeout
    while (!result.isCompleted && waitedMs < timeoutMs) {
        delay(250L)
        waitedMs += 250L
        val latest = CompletableDeferred<File?>()
        client.send(TdApi.GetFile(fileId)) { file ->
            val resolved = when (file) {
                is TdApi.File -> {
                    val path = file.local.path
                    if (
                        file.local.isDownloadingCompleted &&
                        !path.isNullOrBlank()
                    ) {
                        val localFile = File(path)
                        localFile.takeIf { it.exists() && it.length() > 0L }
                    } else {
                        null
                    }
                }
                else -> null
            }
            latest.complete(resolved)
        }
        // Each poll waits for its own reply before the next delay.
        val found = latest.await()
        if (found != null) {
            result.complete(found)
            break
        }
    }
    // After a timeout this still awaits result, so it returns only once result is completed
    // elsewhere or cancelled.
    return result.await()
}

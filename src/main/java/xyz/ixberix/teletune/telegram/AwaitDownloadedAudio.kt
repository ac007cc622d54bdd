package xyz.ixberix.teletune.telegram

import java.io.File

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends with no timeout until the deferred is completed or cancelled.
 */
private suspend fun awaitDownloadedAudio(
    result: CompletableDeferred<File>,
): File = result.await()

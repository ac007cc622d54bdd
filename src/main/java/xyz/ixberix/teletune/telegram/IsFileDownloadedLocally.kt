package xyz.ixberix.teletune.telegram

import java.io.File

private suspend fun isFileDownloadedLocally(path: String): Boolean {
    val file = File(path)
    // Directories and zero-length files count as not downloaded.
    return file.isFile && file.length() > 0L
}

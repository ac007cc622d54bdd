package xyz.ixberix.teletune.telegram

import java.io.File

private suspend fun existingOfflinePaths(
    checkedPaths: HashSet<String>,
): HashSet<String> = HashSet<String>().apply {
    // Blank paths are skipped before touching disk; checkedPaths is left unchanged.
    checkedPaths.forEach { path ->
        if (path.isNotBlank() && File(path).exists()) add(path)
    }
}

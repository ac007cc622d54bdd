/*
 * Extension helpers over Track for identity comparison, offline-availability checks and search
 * matching, plus mm:ss formatting. Identity tries several keys in priority order. Offline checks
 * treat local tracks differently from copies kept directly inside a store directory. Matching
 * moves from plain substring tests to looser fallbacks.
 */
package xyz.ixberix.teletune.domain

import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Tracks match if any one key matches: non-blank localId, the chat-and-message pair, file id, or
 * non-blank retained path. Null or blank keys on this side never match.
 */
fun Track.isSameTrackAs(other: Track?): Boolean {
    if (other == null) return false

    return when {
        localId.isNotBlank() && localId == other.localId -> true
        telegramChatId != null &&
            telegramMessageId != null &&
            telegramChatId == other.telegramChatId &&
            telegramMessageId == other.telegramMessageId -> true
        telegramFileId != null && telegramFileId == other.telegramFileId -> true
        !retainedPath.isNullOrBlank() && retainedPath == other.retainedPath -> true
        else -> false
    }
}

fun isPrivateOfflineCopy(availableOffline: Boolean, retainedPath: String?, storeRoot: File) =
    availableOffline &&
        !retainedPath.isNullOrBlank() &&
        try {
            val file = File(retainedPath)
            // The copy counts only as a non-empty regular file whose canonical parent is exactly
            // the store root, so files in subfolders are rejected. Canonicalizing can throw
            // IOException, which is treated as unavailable.
            file.isFile && file.length() > 0L && file.canonicalFile.parentFile == storeRoot.canonicalFile
        } catch (e: IOException) {
            false
        }

fun Track.isAvailableOffline(storeRoot: File): Boolean =
    if (isLocalTrack()) {
        retainedPath?.let { raw ->
            when {
                raw.startsWith("content://") -> true
                else -> try {
                    File(raw).let { it.isFile && it.length() > 0L }
                } catch (e: Exception) {
                    false
                }
            }
        } == true
    } else {
        isPrivateOfflineCopy(availableOffline, retainedPath, storeRoot)
    }

/**
 * Case-insensitive under Locale.ROOT, and a blank query matches nothing. Checks run from strict to
 * loose and return on the first hit.
 */
fun Track.matchesQuery(query: String): Boolean {
    val needle = query.trim().lowercase(Locale.ROOT)
    if (needle.isBlank()) return false

    val a = artist?.trim()?.lowercase(Locale.ROOT).orEmpty()
    val t = title.trim().lowercase(Locale.ROOT)
    val al = album?.trim()?.lowercase(Locale.ROOT).orEmpty()

    if (t.contains(needle)) return true
    if (a.isNotEmpty() && a.contains(needle)) return true
    if (al.isNotEmpty() && al.contains(needle)) return true

    val merged1 = "$a $t".trim()
    val merged2 = "$t $a".trim()
    if (merged1.contains(needle) || merged2.contains(needle)) return true

    // Reverse containment: the query may hold the whole artist-title string. The 4-character floor
    // keeps very short strings from matching almost any query.
    if (merged1.length >= 4 && needle.contains(merged1)) return true
    if (merged2.length >= 4 && needle.contains(merged2)) return true

    // Fallback: if both artist and title appear inside the query, accept as match.
    if (a.length >= 2 && t.length >= 2 && needle.contains(a) && needle.contains(t)) return true

    // Additional fallback: title is strong enough when query includes the full title.
    if (t.length >= 3 && needle.contains(t) && (t.contains(" ") || t.length >= 6 || a.isNotEmpty() && needle.contains(a))) {
        return true
    }

    // Token coverage fallback: every significant query token must overlap some field token.
    val queryTokens = needle
        .split(Regex("[^\\p{L}\\p{Nd}]+"))
        .filter { it.length >= 2 }

    if (queryTokens.isNotEmpty()) {
        val fieldTokens = "$a $t $al"
            .split(Regex("[^\\p{L}\\p{Nd}]+"))
            .filter { it.length >= 2 }

        if (fieldTokens.isNotEmpty()) {
            // Word order is ignored here: query "it beat" fails every substring test against title
            // "beat it" but matches token by token.
            val allTokensMatchField = queryTokens.all { token ->
                fieldTokens.any { field -> field.contains(token) || token.contains(field) }
            }
            if (allTokensMatchField) return true
        }
    }

    return false
}

fun formatSeconds(sec: Long): String {
    // Minutes are not capped at 59, so 3700 gives 61:40.
    val minutes = sec / 60
    val seconds = sec % 60
    return "%02d:%02d".format(minutes, seconds)
}

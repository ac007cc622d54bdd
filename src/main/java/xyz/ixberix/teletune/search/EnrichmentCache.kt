/*
 * Remembers the outcome of each keyed lookup in a map that is safe for concurrent use. Successes
 * never expire, while no-match and failure outcomes expire after their time-to-live, measured with
 * the injected clock. get returns null for an unknown or expired key; otherwise it returns a
 * successful Result whose value is null for a cached miss or failure.
 */
package xyz.ixberix.teletune.search

import java.util.concurrent.ConcurrentHashMap

internal class EnrichmentCache(
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val entries = ConcurrentHashMap<String, Entry>()

    fun get(key: String): Result<MetadataInfo?>? {
        val entry = entries[key] ?: return null
        val expiresAt = entry.expiresAt
        if (expiresAt != null && clock() >= expiresAt) {
            // The two-argument remove deletes only this exact entry, so a put that replaced it
            // concurrently is kept.
            entries.remove(key, entry)
            return null
        }
        return Result.success(entry.info)
    }

    fun putSuccess(
        key: String,
        info: MetadataInfo,
    ) {
        entries[key] = Entry(info = info, expiresAt = null)
    }

    fun putNoMatch(key: String) {
        entries[key] = Entry(info = null, expiresAt = clock() + NO_MATCH_TTL_MS)
    }

    fun putFailure(key: String) {
        entries[key] = Entry(info = null, expiresAt = clock() + FAILURE_TTL_MS)
    }

    private class Entry(
        val info: MetadataInfo?,
        val expiresAt: Long?,
    )

    companion object {
        /**
         * Six hours for no-match results; failures below are retried after ten minutes.
         */
        const val NO_MATCH_TTL_MS = 6 * 60 * 60 * 1000L
        const val FAILURE_TTL_MS = 10 * 60 * 1000L
    }
}

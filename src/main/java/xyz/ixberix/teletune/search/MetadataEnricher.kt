package xyz.ixberix.teletune.search

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import xyz.ixberix.teletune.domain.Track

/**
 * Utility to enrich track metadata (resolve missing album art) using the iTunes Search API.
 */
object MetadataEnricher {
    private val cache = EnrichmentCache()

    /**
     * Attempts to resolve missing metadata (album art, album) for a [Track] by querying iTunes.
     * Only does so if artwork or album is missing and the title does not look like a placeholder.
     */
    suspend fun enrich(track: Track): Track =
        withContext(Dispatchers.IO) {
            // Skip enrichment if we already have both artwork and album
            if (!track.artworkUrl.isNullOrBlank() && !track.album.isNullOrBlank()) {
                return@withContext track
            }

            // Skip tracks whose title looks like a placeholder
            if (isPlaceholderTitle(track.title)) {
                return@withContext track
            }

            // A missing artist becomes empty and a missing duration becomes 0, so such tracks
            // still get a key.
            val cacheKey = "${normalizeForMatch(track.artist.orEmpty())}_${normalizeForMatch(track.title)}_${track.durationSeconds ?: 0L}"

            cache.get(cacheKey)?.let { cached ->
                val info = cached.getOrNull()
                // A cached no-match or failure returns the track unchanged, with no request.
                return@withContext info?.let { track.withInfo(it) } ?: track
            }

            try {
                val query = if (!track.artist.isNullOrBlank()) {
                    "${cleanString(track.artist)} ${cleanString(track.title)}"
                } else {
                    cleanString(track.title)
                }

                val encodedQuery = URLEncoder.encode(query.trim(), "UTF-8")
                val url = URL("https://itunes.apple.com/search?term=$encodedQuery&entity=song&limit=10")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // A timeout throws, and the catch below caches it as a failure.
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "TeleTune-Client/0.1.0")
                try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        val response =
                            connection.inputStream.bufferedReader().use { reader ->
                                reader.readText()
                            }
                        val json = JSONObject(response)
                        val results = json.optJSONArray("results")

                        val candidates =
                            buildList {
                                for (i in 0 until (results?.length() ?: 0)) {
                                    add(parseCandidate(results!!.getJSONObject(i)))
                                }
                            }

                        val candidate = pickBestCandidate(track, candidates)
                        if (candidate == null) {
                            // Zero results or no pick is remembered for NO_MATCH_TTL_MS.
                            cache.putNoMatch(cacheKey)
                            return@withContext track
                        }
                        cache.putSuccess(cacheKey, candidate.info)
                        return@withContext track.withInfo(candidate.info)
                    } else {
                        // A non-200 status is retried only after FAILURE_TTL_MS.
                        cache.putFailure(cacheKey)
                    }
                } finally {
                    // Runs on every path, including the early returns above.
                    connection.disconnect()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, not cached as a failure by the catch below.
                throw e
            } catch (e: Exception) {
                cache.putFailure(cacheKey)
            }

            track
        }

    /**
     * Only null fields are filled. An existing value, even a blank one, is kept.
     */
    private fun Track.withInfo(info: MetadataInfo): Track =
        copy(
            artworkUrl = this.artworkUrl ?: info.artworkUrl,
            album = this.album ?: info.album,
        )

    private fun parseCandidate(obj: JSONObject): MetadataCandidate {
        // Prefers the 100px artwork, then the 60px one. Blank becomes null.
        val artworkUrl = obj.optString("artworkUrl100", "").ifBlank {
            obj.optString("artworkUrl60", "")
        }.takeIf { it.isNotBlank() }
        val durationMs = obj.optLong("trackTimeMillis", 0L)
        return MetadataCandidate(
            title = obj.optString("trackName", ""),
            artist = obj.optString("artistName", "").takeIf { it.isNotBlank() },
            durationSeconds = if (durationMs > 0) durationMs / 1000 else null,
            info =
                MetadataInfo(
                    artworkUrl = artworkUrl?.replace("100x100bb", "600x600bb"),
                    album = obj.optString("collectionName", "").takeIf { it.isNotBlank() },
                ),
        )
    }

    private fun cleanString(input: String): String {
        val cleaned =
            input
                .replace(Regex("\\[.*?]|\\(.*?\\)|\\.mp3|\\.m4a|\\.flac|ft\\..*|feat\\..*", RegexOption.IGNORE_CASE), "")
                .trim()
        // If nothing is left, as with "[Intro]", the trimmed input is used so the query is never
        // emptied.
        return cleaned.ifBlank { input.trim() }
    }
}

/*
 * Looks up song lyrics over a JSON HTTP API, trying exact and then search-based lookups in turn.
 * getLyrics cleans the track and artist text with cleanMetadata, checks the shared in-memory
 * cache, then calls fetchExactLyrics, a field search and a free-text search until one gives a
 * result. Each lookup goes through executeHttpRequest, which returns the raw body or null, and
 * parseLyricsJson, which turns one JSON object into a LyricsResult. The first result found is
 * stored in the cache under the cleaned key; a lookup that finds nothing is not cached.
 */
package xyz.ixberix.teletune.lyrics

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object LrcClient {
    /**
     * A getter rather than a stored value, so the system property is read again on every request
     * and can be changed at runtime.
     */
    private val BASE_URL get() = System.getProperty("teletune.lrclib.url", "https://lrclib.net/api")
    private const val USER_AGENT = "TeleTune-Android/0.1.0 (https://teletune.example)"
    /**
     * Used for both the connect timeout and the read timeout of each request.
     */
    private const val TIMEOUT_MS = 5000

    // In-memory cache: key = "artist_track_duration" (lowercased), value = fetched LyricsResult
    internal val cache = ConcurrentHashMap<String, LyricsResult>()

    /**
     * Returns null when every lookup fails or yields nothing, because network and parse errors all
     * collapse to null or an empty list below.
     */
    suspend fun getLyrics(
        trackName: String,
        artistName: String? = null,
        albumName: String? = null,
        durationSeconds: Int? = null
    ): LyricsResult? = withContext(Dispatchers.IO) {
        // Clean metadata (strip brackets, file extensions, etc.)
        val cleanTrack = cleanMetadata(trackName)
        val cleanArtist = artistName?.let { cleanMetadata(it) } ?: ""
        // For track "Song (Live).mp3", artist "Band feat. X" and no duration, the key is
        // "band_song_0". A missing duration and a duration of 0 give the same key.
        val cacheKey = "${cleanArtist.lowercase()}_${cleanTrack.lowercase()}_${durationSeconds ?: 0}"

        // 1. Check cache
        cache[cacheKey]?.let { return@withContext it }

        // 2. Try exact match (/api/get)
        val exactResult = fetchExactLyrics(cleanTrack, cleanArtist.takeIf { it.isNotBlank() }, albumName, durationSeconds)
        if (exactResult != null) {
            cache[cacheKey] = exactResult
            return@withContext exactResult
        }

        // 3. Fallback to search (/api/search)
        val searchResults = if (cleanArtist.isNotBlank()) {
            searchByFields(cleanTrack, cleanArtist)
        } else {
            searchByQuery(cleanTrack)
        }

        // Ranks results by preferring synced lyrics, then non-blank plain lyrics, then the first
        // entry in the order the server returned.
        val bestMatch = searchResults.firstOrNull { it.isSynced } 
            ?: searchResults.firstOrNull { !it.plainLyrics.isNullOrBlank() }
            ?: searchResults.firstOrNull()

        if (bestMatch != null) {
            cache[cacheKey] = bestMatch
            return@withContext bestMatch
        }

        // 4. Free-text search fallback (if artist was given but the field search found nothing)
        if (cleanArtist.isNotBlank()) {
            val combinedQuery = "$cleanArtist $cleanTrack"
            val fallbackResults = searchByQuery(combinedQuery)
            val fallbackBest = fallbackResults.firstOrNull { it.isSynced }
                ?: fallbackResults.firstOrNull { !it.plainLyrics.isNullOrBlank() }
                ?: fallbackResults.firstOrNull()
            
            if (fallbackBest != null) {
                cache[cacheKey] = fallbackBest
                return@withContext fallbackBest
            }
        }

        return@withContext null
    }

    /**
     * Searches by free text only, with no cache read or write.
     */
    suspend fun searchLyrics(query: String): List<LyricsResult> = withContext(Dispatchers.IO) {
        val cleanQuery = cleanMetadata(query)
        searchByQuery(cleanQuery)
    }

    private fun fetchExactLyrics(
        trackName: String,
        artistName: String?,
        albumName: String?,
        durationSeconds: Int?
    ): LyricsResult? {
        val queryParams = mutableListOf<String>()
        queryParams.add("track_name=${encode(trackName)}")
        if (!artistName.isNullOrBlank()) queryParams.add("artist_name=${encode(artistName)}")
        if (!albumName.isNullOrBlank()) queryParams.add("album_name=${encode(albumName)}")
        // Non-positive durations are left out of the query rather than sent.
        if (durationSeconds != null && durationSeconds > 0) queryParams.add("duration=$durationSeconds")

        val urlString = "$BASE_URL/get?${queryParams.joinToString("&")}"
        val responseText = executeHttpRequest(urlString) ?: return null

        // A body that is not a JSON object, or an object with no lyrics, gives null so that
        // getLyrics falls through to search.
        return try {
            val jsonObj = JSONObject(responseText)
            parseLyricsJson(jsonObj)
        } catch (e: Exception) {
            null
        }
    }

    private fun searchByFields(trackName: String, artistName: String): List<LyricsResult> {
        val queryParams = "track_name=${encode(trackName)}&artist_name=${encode(artistName)}"
        val urlString = "$BASE_URL/search?$queryParams"
        return executeSearchRequest(urlString)
    }

    private fun searchByQuery(query: String): List<LyricsResult> {
        val urlString = "$BASE_URL/search?q=${encode(query)}"
        return executeSearchRequest(urlString)
    }

    private fun executeSearchRequest(urlString: String): List<LyricsResult> {
        val responseText = executeHttpRequest(urlString) ?: return emptyList()
        val resultList = mutableListOf<LyricsResult>()

        // A bad element stops the loop, but results parsed before it are kept and returned.
        try {
            val array = JSONArray(responseText)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                parseLyricsJson(obj)?.let { resultList.add(it) }
            }
        } catch (e: Exception) {
            // Return whatever we parsed so far
        }
        return resultList
    }

    private fun parseLyricsJson(json: JSONObject): LyricsResult? {
        val syncedText = json.optString("syncedLyrics", "").takeIf { it.isNotBlank() }
        val plainText = json.optString("plainLyrics", "").takeIf { it.isNotBlank() }

        // Every returned result therefore has at least one non-blank lyrics text.
        if (syncedText == null && plainText == null) return null

        // isSynced follows the parsed lines rather than the raw text, so synced text that
        // LrcParser turns into no lines is treated as unsynced.
        val parsedLines = if (!syncedText.isNullOrBlank()) {
            LrcParser.parse(syncedText)
        } else {
            emptyList()
        }

        // Guarded by has() so that an absent field stays null instead of becoming optLong's
        // default of 0.
        val id = if (json.has("id")) json.optLong("id") else null
        // Falls back to a "name" field when "trackName" is missing or blank.
        val trackName = json.optString("trackName", "").takeIf { it.isNotBlank() } 
            ?: json.optString("name", "").takeIf { it.isNotBlank() }
        val artistName = json.optString("artistName", "").takeIf { it.isNotBlank() }
        val albumName = json.optString("albumName", "").takeIf { it.isNotBlank() }
        val duration = if (json.has("duration")) json.optDouble("duration") else null

        return LyricsResult(
            id = id,
            trackName = trackName,
            artistName = artistName,
            albumName = albumName,
            duration = duration,
            plainLyrics = plainText,
            syncedLyrics = syncedText,
            parsedLines = parsedLines,
            isSynced = parsedLines.isNotEmpty()
        )
    }

    private fun executeHttpRequest(urlString: String): String? {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", USER_AGENT)

            val responseCode = connection.responseCode
            // Any status other than 200 returns null without reading the body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                return BufferedReader(InputStreamReader(inputStream, "UTF-8")).use { reader ->
                    reader.readText()
                }
            }
            return null
        } catch (e: Exception) {
            return null
        } finally {
            // Runs on success, on a non-200 status and on exceptions alike.
            connection?.disconnect()
        }
    }

    /**
     * Uses form encoding, so spaces become "+".
     */
    private fun encode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    /**
     * Helper to strip brackets, parentheses, file extensions, and common tags from track metadata.
     */
    internal fun cleanMetadata(input: String): String {
        // Strip things like [HD], (Live), .mp3, .m4a, .flac, ft., feat.
        val regex = Regex("\\[.*?\\]|\\(.*?\\)|\\.mp3|\\.m4a|\\.flac|ft\\..*|feat\\..*", RegexOption.IGNORE_CASE)
        // If stripping leaves nothing, for example when the input is just "(Intro)", the trimmed
        // original is returned instead of an empty string.
        return input.replace(regex, "").trim().ifBlank { input.trim() }
    }
}

/*
 * Fetches up to eight song suggestions for a typed query from an iTunes-style search endpoint,
 * whose base URL can be overridden through the teletune.itunes.url system property. The single
 * suspend function moves to the IO dispatcher, sends a GET with 4-second connect and read
 * timeouts, parses the JSON "results" array and maps each usable entry into a SearchSuggestion. A
 * non-200 status, a missing array or any thrown exception yields an empty list rather than an
 * error.
 */
package xyz.ixberix.teletune.search

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import xyz.ixberix.teletune.domain.SearchSuggestion

object SearchSuggestionsRepository {

    suspend fun getSuggestions(query: String): List<SearchSuggestion> = withContext(Dispatchers.IO) {
        val trimmed = query.trim()
        // Queries shorter than two characters after trimming never reach the network, so " a "
        // returns an empty list.
        if (trimmed.length < 2) return@withContext emptyList()

        try {
            val encoded = URLEncoder.encode(trimmed, "UTF-8")
            val url = URL("${System.getProperty("teletune.itunes.url", "https://itunes.apple.com")}/search?term=$encoded&entity=song&limit=8")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 4000
                readTimeout = 4000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "TeleTune-Client/0.1.0")
            }

            // The connection is closed before returning empty on any status other than 200.
            if (conn.responseCode != 200) return@withContext emptyList<SearchSuggestion>().also { conn.disconnect() }

            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val results = JSONObject(json).optJSONArray("results") ?: return@withContext emptyList()
            val suggestions = ArrayList<SearchSuggestion>()

            for (i in 0 until results.length()) {
                val item = results.optJSONObject(i) ?: continue
                val title = item.optString("trackName", "")
                    .ifBlank { item.optString("collectionName", "") }
                val artist = item.optString("artistName", "")
                val album = item.optString("collectionName", "").takeIf { it.isNotBlank() }
                // iTunes restituisce artworkUrl100 oppure artworkUrl60
                val artworkRaw = item.optString("artworkUrl100", "")
                    .ifBlank { item.optString("artworkUrl60", "") }
                val artwork = artworkRaw.takeIf { it.isNotBlank() }
                    ?.replace("", "")
                // URL dell'anteprima
                val previewUrl = item.optString("previewUrl", "").takeIf { it.isNotBlank() }

                // Entries still lacking a title or artist are skipped, so the list can hold fewer
                // than eight items.
                if (title.isBlank() || artist.isBlank()) continue

                suggestions += SearchSuggestion(
                    title = title,
                    artist = artist,
                    album = album,
                    artworkUrl = artwork,
                    previewUrl = previewUrl,
                )
            }

            suggestions
        } catch (_: Exception) {
            emptyList()
        }
    }
}

/*
 * Reads a public YouTube playlist by fetching its web page and parsing the JSON assigned to
 * ytInitialData in that page. extract pulls the list id out of the URL, downloads the page on the
 * IO dispatcher and cuts out the JSON block. parseInitialData walks the whole JSON tree with
 * collect to gather every playlistVideoRenderer as a track and the first playlistMetadataRenderer
 * as the header. runsText reads each text field, whether it is stored as simpleText or as runs.
 */
package xyz.ixberix.teletune.importer

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import xyz.ixberix.teletune.domain.ExternalPlatform
import xyz.ixberix.teletune.domain.ExternalPlaylistItem
import xyz.ixberix.teletune.domain.ExternalPlaylistMetadata

/**
 * Estrattore per playlist pubbliche YouTube Music: legge la pagina della playlist e i brani del
 * blocco ytInitialData (voci playlistVideoRenderer).
 */
class YouTubeMusicPlaylistExtractor : ExternalPlaylistExtractor {

    /**
     * The host can be overridden with a system property, and the default is used when the property
     * is unset.
     */
    private val baseUrl get() = System.getProperty("teletune.youtube.url", "https://music.youtube.com")

    override fun canHandle(url: String): Boolean {
        // A URL counts only if it names a YouTube host and carries a list parameter, so a single
        // video link without a list is rejected.
        val lower = url.trim().lowercase()
        return ("youtube.com" in lower || "youtu.be" in lower) && "list=" in lower
    }

    override suspend fun extract(url: String): ExternalPlaylistMetadata = withContext(Dispatchers.IO) {
        // The list parameter may come after ? or &, and it ends at the next & or #. For example,
        // "...watch?v=x&list=PL12&index=3" yields "PL12", which is then URL-decoded.
        val listId = Regex("[?&]list=([^&#]+)").find(url)?.groupValues?.get(1)?.let { URLDecoder.decode(it, "UTF-8") }
            ?: throw IllegalArgumentException("Impossibile identificare la playlist YouTube dall'URL fornito.")
        val connection = URL("$baseUrl/playlist?list=$listId").openConnection() as HttpURLConnection
        // Connect and read each time out after 6 seconds and throw, so a stalled request cannot
        // hang the import.
        connection.connectTimeout = 6000
        connection.readTimeout = 6000
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile)")
        // Any status other than 200 is reported as a playlist that is not public.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IllegalStateException("Impossibile leggere la playlist YouTube Music. Assicurati che sia pubblica.")
        }
        val html = connection.inputStream.bufferedReader().use { it.readText() }
        // The match is non-greedy and DOT_MATCHES_ALL, so it takes the shortest object from
        // "ytInitialData =" up to the first "};" followed by a closing script tag, even across
        // line breaks.
        val json = Regex("""ytInitialData\s*=\s*(\{.*?\});\s*</script>""", RegexOption.DOT_MATCHES_ALL).find(html)?.groupValues?.get(1)
            ?: throw IllegalStateException("Impossibile estrarre i brani dalla playlist YouTube Music.")
        parseInitialData(JSONObject(json), url)
    }

    private fun parseInitialData(root: JSONObject, originalUrl: String): ExternalPlaylistMetadata {
        val renderers = mutableListOf<JSONObject>()
        collect(root, "playlistVideoRenderer", renderers)
        // A renderer with no readable title is dropped. The index still counts every renderer, so
        // ids keep their page position.
        val tracks = renderers.mapIndexedNotNull { i, renderer ->
            val title = runsText(renderer.optJSONObject("title")) ?: return@mapIndexedNotNull null
            // The id combines the page position with the videoId, or the title's hash when the
            // videoId is missing. For example, the third renderer with videoId "abc" becomes
            // "yt_2_abc", so repeated videos still get distinct ids.
            ExternalPlaylistItem(
                id = "yt_${i}_${renderer.optString("videoId", title.hashCode().toString())}",
                title = title,
                artist = runsText(renderer.optJSONObject("shortBylineText"))?.removeSuffix(" - Topic") ?: "Artista Sconosciuto",
                durationSeconds = renderer.optString("lengthSeconds").toLongOrNull(),
                isSelected = true,
            )
        }
        // Only the first metadata renderer is used. If there is none, the title falls back to a
        // default and the description stays null.
        val header = mutableListOf<JSONObject>().also { collect(root, "playlistMetadataRenderer", it) }.firstOrNull()
        return ExternalPlaylistMetadata(
            platform = ExternalPlatform.YOUTUBE_MUSIC,
            originalUrl = originalUrl,
            title = header?.optString("title")?.takeIf { it.isNotBlank() } ?: "Playlist YouTube Music",
            description = header?.optString("description")?.takeIf { it.isNotBlank() },
            ownerName = null,
            coverImageUrl = null,
            tracks = tracks,
        )
    }

    /** Every object found under [key], anywhere in the tree, in document order. */
    private fun collect(node: Any?, key: String, into: MutableList<JSONObject>) {
        // When the key matches, the object is collected and its own children are not searched. Any
        // other value is searched recursively, and scalars end the walk.
        when (node) {
            is JSONObject -> node.keys().forEach { k ->
                val child = node.opt(k)
                if (k == key && child is JSONObject) into += child else collect(child, key, into)
            }
            is JSONArray -> for (i in 0 until node.length()) collect(node.opt(i), key, into)
        }
    }

    /**
     * A non-blank simpleText wins. Otherwise the texts of all runs are joined; for example, runs
     * "Foo" and " Bar" give "Foo Bar". A blank result becomes null.
     */
    private fun runsText(text: JSONObject?): String? =
        text?.optString("simpleText")?.takeIf { it.isNotBlank() }
            ?: text?.optJSONArray("runs")?.let { runs -> (0 until runs.length()).joinToString("") { runs.optJSONObject(it)?.optString("text").orEmpty() } }
                ?.takeIf { it.isNotBlank() }
}

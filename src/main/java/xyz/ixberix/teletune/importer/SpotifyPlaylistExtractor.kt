/*
 * Turns a Spotify playlist link into ExternalPlaylistMetadata with its track list. extract follows
 * the link's redirects (at most five hops) and pulls out the playlist id. It then tries the embed
 * page, whose HTML carries a JSON state block read by parseNextDataJson, and falls back to a web
 * API call made with an anonymous bearer token. Both sources produce the same ExternalPlaylistItem
 * shape, using "Artista Sconosciuto" when artists are missing and converting millisecond durations
 * to seconds. Host URLs come from the system properties teletune.spotify.url and
 * teletune.spotify.api.url, which are read again on every use.
 */
package xyz.ixberix.teletune.importer

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import xyz.ixberix.teletune.domain.ExternalPlatform
import xyz.ixberix.teletune.domain.ExternalPlaylistItem
import xyz.ixberix.teletune.domain.ExternalPlaylistMetadata

/**
 * Estrattore per playlist pubbliche Spotify.
 * 1. Tenta l'estrazione del blocco __NEXT_DATA__ dalla pagina embed di Spotify.
 * 2. Fallback: Spotify Guest Web Api con token anonimo.
 */
class SpotifyPlaylistExtractor : ExternalPlaylistExtractor {

    /** Spotify's web host: the embed page, the anonymous token and links to it are read here. */
    private val SPOTIFY_URL get() = System.getProperty("teletune.spotify.url", "https://open.spotify.com")

    /**
     * Group 1 captures the alphanumeric id after open.spotify.com/playlist/ or spotify.link/, with
     * an optional scheme and any letter case; it stops at the first other character, so "?si=..."
     * is never captured.
     */
    private val spotifyUrlPattern = Pattern.compile(
        "(?:https?://)?(?:open\\.spotify\\.com/playlist/|spotify\\.link/)([a-zA-Z0-9]+)",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * Matches by substring on the trimmed, lowercased text without parsing it, so any
     * open.spotify.com link passes here; a non-playlist link such as /track/abc only fails later,
     * when extract finds no id.
     */
    override fun canHandle(url: String): Boolean {
        val cleanUrl = url.trim().lowercase()
        return cleanUrl.contains("spotify.com/playlist/") ||
                cleanUrl.contains("spotify.link/") ||
                cleanUrl.contains("open.spotify.com")
    }

    override suspend fun extract(url: String): ExternalPlaylistMetadata = withContext(Dispatchers.IO) {
        // Redirects are resolved before the id is read, because a spotify.link short link only
        // shows its /playlist/ path once it has been followed.
        val resolvedUrl = resolveRedirects(url.trim())
        val playlistId = extractPlaylistId(resolvedUrl)
            ?: throw IllegalArgumentException("Impossibile identificare l'ID della playlist Spotify dall'URL fornito.")

        // The last error of the two sources below, reported instead of the generic message.
        var failure: Exception? = null
        // 1. Prova estrazione via scraping dell'embed player dati JSON
        try {
            val metadataFromEmbed = fetchFromEmbed(playlistId, resolvedUrl)
            // A source counts only if it yields at least one track; an empty result falls through
            // to the next source and, if both are empty, to the private-playlist error.
            if (metadataFromEmbed != null && metadataFromEmbed.tracks.isNotEmpty()) {
                return@withContext metadataFromEmbed
            }
        } catch (e: Exception) {
            // Proseguiamo con l'API Guest se lo scraping dell'embed fallisce
            failure = e
        }

        // 2. Prova estrazione via API Web Guest di Spotify Anonimo
        try {
            // If the embed threw and this call returns null, failure still holds the embed's
            // exception, and that exception is the one thrown below.
            val metadataFromApi = fetchFromGuestApi(playlistId, resolvedUrl)
            if (metadataFromApi != null && metadataFromApi.tracks.isNotEmpty()) {
                return@withContext metadataFromApi
            }
        } catch (e: Exception) {
            // Falliamo gentilmente
            failure = e
        }

        // Reached when both sources returned null, returned no tracks, or threw. The last thrown
        // error is reported as it is; without one, the playlist is taken to be private.
        throw failure ?: IllegalStateException("Impossibile estrarre i brani dalla playlist Spotify. Assicurati che la playlist sia pubblica.")
    }

    private fun extractPlaylistId(url: String): String? {
        // The query and fragment are dropped first, so ".../playlist/abc?si=x#y" yields "abc".
        val cleanUrl = url.substringBefore('?').substringBefore('#')
        
        // Estrazione pulita tramite /playlist/ se presente
        if (cleanUrl.contains("/playlist/")) {
            val idPart = cleanUrl.substringAfter("/playlist/").trim('/')
            return if (idPart.isNotBlank()) idPart else null
        }
        
        // Only reached when the cleaned URL has no /playlist/ path, e.g. a short link that did not
        // redirect; the pattern runs on the uncleaned url.
        val matcher = spotifyUrlPattern.matcher(url)
        if (matcher.find()) {
            return matcher.group(1)
        }
        return null
    }

    private fun resolveRedirects(urlParam: String): String {
        var urlStr = urlParam
        if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
            urlStr = "https://$urlStr"
        }
        // The default host is swapped for SPOTIFY_URL, so the property also redirects the first
        // hop; with the default value the string is unchanged.
        var currentUrl = urlStr.replace("https://open.spotify.com", SPOTIFY_URL)
        // At most five requests are made; if the fifth also redirects, its Location is returned
        // without being requested.
        for (i in 0 until 5) {
            val conn = URL(currentUrl).openConnection() as HttpURLConnection
            // Automatic following is turned off so that each 3xx Location can be copied into
            // currentUrl, which is the value returned.
            conn.instanceFollowRedirects = false
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile)")
            val code = conn.responseCode
            // Only the status and Location are needed, so each hop's connection is released.
            val loc = conn.getHeaderField("Location").also { conn.disconnect() }
            if (code in 300..399) {
                if (loc != null) {
                    currentUrl = if (loc.startsWith("http")) loc else URL(URL(currentUrl), loc).toString()
                } else {
                    break
                }
            } else {
                // Any non-3xx status, including errors, ends the walk; the URL reached so far is
                // returned without its body being read.
                break
            }
        }
        return currentUrl
    }

    /**
     * Uses only the id, so the embed URL is the same for short and full links; any status other
     * than 200 gives null, which lets extract try the API.
     */
    private fun fetchFromEmbed(playlistId: String, originalUrl: String): ExternalPlaylistMetadata? {
        val embedUrl = "$SPOTIFY_URL/embed/playlist/$playlistId"
        val connection = URL(embedUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 6000
        connection.readTimeout = 6000
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
        connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
        
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            return null
        }

        val html = connection.inputStream.bufferedReader().use { it.readText() }
        
        // Tentiamo la ricerca in modi differenti
        var jsonStr: String? = null
        
        // 1. Cerca __NEXT_DATA__
        val regex1 = Regex("<script id=\"__NEXT_DATA__\" type=\"application/json\">(.*?)</script>", RegexOption.DOT_MATCHES_ALL)
        // The lazy group with DOT_MATCHES_ALL takes everything, across lines, up to the first
        // </script> after the tag.
        regex1.find(html)?.let {
            jsonStr = it.groupValues[1]
        }

        // 2. Cerca initial-state base64
        if (jsonStr == null) {
            val regex2 = Regex("<script id=\"initial-state\" type=\"text/plain\">(.*?)</script>", RegexOption.DOT_MATCHES_ALL)
            regex2.find(html)?.let {
                val base64State = it.groupValues[1].trim()
                try {
                    // The second form is base64 text; if decoding throws, the raw text is kept,
                    // and if that is not JSON, parseNextDataJson throws and extract records the
                    // error.
                    jsonStr = String(Base64.decode(base64State, Base64.DEFAULT), Charsets.UTF_8)
                } catch (e: Exception) {
                    jsonStr = base64State
                }
            }
        }

        if (jsonStr == null) return null
        return parseNextDataJson(jsonStr, originalUrl)
    }

    /**
     * Throws JSONException if the text is not a JSON object. It looks for the entity under
     * props.pageProps.state.data, then under data, and otherwise reads the root itself, so a Web
     * API playlist object with name, images and tracks.items is also accepted.
     */
    fun parseNextDataJson(jsonText: String, originalUrl: String): ExternalPlaylistMetadata {
        val root = JSONObject(jsonText)
        
        // Path tradizionale Next.js
        var entityObj = root.optJSONObject("props")
            ?.optJSONObject("pageProps")
            ?.optJSONObject("state")
            ?.optJSONObject("data")
            ?.optJSONObject("entity")
            
        // Path Spotify embed con base64
        if (entityObj == null) {
            entityObj = root.optJSONObject("data")?.optJSONObject("entity")
        }
        
        // Se entityObj è ancora nullo, usiamo direttamente root
        val targetObj = entityObj ?: root

        // Title is tried first, then name, then "Playlist Spotify", because optString with a
        // default returns "" for a missing key.
        val playlistTitle = targetObj.optString("title", "")
            .ifBlank { targetObj.optString("name", "Playlist Spotify") }
            
        val subtitle = targetObj.optString("description", "").takeIf { it.isNotBlank() }
        
        // Proprietario della playlist
        val ownerObj = targetObj.optJSONObject("owner")
        val ownerName = ownerObj?.optString("name", "")?.takeIf { it.isNotBlank() }
        
        // Cerca la foto di copertina
        val coverUrl = targetObj.optJSONArray("visualIdentity")?.optJSONObject(0)?.optString("url")
            ?: targetObj.optJSONArray("images")?.optJSONObject(0)?.optString("url")

        // Prova a trovare la trackList (sotto "trackList" o "tracks": {"items": [...]})
        val tracksArray = targetObj.optJSONArray("trackList")
            ?: targetObj.optJSONObject("tracks")?.optJSONArray("items")
            ?: JSONArray()

        val extractedTracks = mutableListOf<ExternalPlaylistItem>()
        for (i in 0 until tracksArray.length()) {
            // Entries that are not objects are skipped, but i still advances, so ids keep each
            // track's original position.
            val item = tracksArray.optJSONObject(i) ?: continue
            
            // Supporta sia l'oggetto traccia diretto, sia l'oggetto "track": { ... } di Spotify API Web
            val trackObj = if (item.has("track")) {
                // An item whose "track" is not an object is read as the track itself.
                item.optJSONObject("track") ?: item
            } else {
                item
            }
            
            var title = trackObj.optString("title", "")
            if (title.isBlank()) title = trackObj.optString("name", "")
            // Tracks with neither a title nor a name are dropped, so the result can be shorter
            // than the array.
            if (title.isBlank()) continue
            
            // Artisti
            var subtitleArtists = trackObj.optString("subtitle", "")
            if (subtitleArtists.isBlank()) subtitleArtists = ""
            
            // The embed's "subtitle" string wins; the artists array is only joined, e.g. "A, B",
            // when subtitle is blank.
            if (subtitleArtists.isBlank() && trackObj.has("artists")) {
                val artistsArray = trackObj.optJSONArray("artists")
                if (artistsArray != null && artistsArray.length() > 0) {
                    val artistNamesList = mutableListOf<String>()
                    for (j in 0 until artistsArray.length()) {
                        val artistObj = artistsArray.optJSONObject(j)
                        val artistName = artistObj?.optString("name", "") ?: ""
                        if (artistName.isNotBlank()) artistNamesList.add(artistName)
                    }
                    subtitleArtists = artistNamesList.joinToString(", ")
                }
            }
            
            // Durata
            val duration = trackObj.optLong("duration", 0L).takeIf { it > 0 } 
                ?: trackObj.optLong("duration_ms", 0L)
            // "duration" is used when positive, otherwise "duration_ms"; integer division
            // truncates, so 215999 ms gives 215 s, and zero or a negative value gives null.
            val durationSeconds = if (duration > 0) duration / 1000L else null
            
            // Cover traccia
            val trackImg = trackObj.optJSONArray("images")?.optJSONObject(0)?.optString("url")
                ?: coverUrl

            // The id is "sp_", then the index, then the title's hashCode; two same-titled tracks
            // at indexes 2 and 5 still differ because of the index.
            extractedTracks.add(
                ExternalPlaylistItem(
                    id = "sp_${i}_${title.hashCode()}",
                    title = title,
                    artist = subtitleArtists.ifBlank { "Artista Sconosciuto" },
                    durationSeconds = durationSeconds,
                    imageUrl = trackImg,
                    isSelected = true
                )
            )
        }

        return ExternalPlaylistMetadata(
            platform = ExternalPlatform.SPOTIFY,
            originalUrl = originalUrl,
            title = playlistTitle,
            description = subtitle,
            ownerName = ownerName,
            coverImageUrl = coverUrl,
            tracks = extractedTracks
        )
    }

    /**
     * Makes two requests, one for the token and then one for the playlist; any non-200 reply or a
     * blank token returns null rather than throwing.
     */
    private fun fetchFromGuestApi(playlistId: String, originalUrl: String): ExternalPlaylistMetadata? {
        // 1. Recupera anonimo Bearer access token da Spotify
        val tokenUrl = "$SPOTIFY_URL/get_access_token?reason=transport&productType=web_player"
        val tokenConn = URL(tokenUrl).openConnection() as HttpURLConnection
        tokenConn.requestMethod = "GET"
        tokenConn.connectTimeout = 5000
        tokenConn.readTimeout = 5000
        tokenConn.setRequestProperty("User-Agent", "Mozilla/5.0")
        
        if (tokenConn.responseCode != HttpURLConnection.HTTP_OK) return null
        val tokenResp = tokenConn.inputStream.bufferedReader().use { it.readText() }
        // A token reply that is not JSON throws here, and extract then reports that exception.
        val tokenJson = JSONObject(tokenResp)
        val accessToken = tokenJson.optString("accessToken", "")
        if (accessToken.isBlank()) return null

        // 2. Chiama API ufficiale: https://api.spotify.com/v1/playlists/{id}
        val apiUrl = "${System.getProperty("teletune.spotify.api.url", "https://api.spotify.com")}/v1/playlists/$playlistId"
        // The playlist request authenticates with the anonymous token as a Bearer header.
        val apiConn = URL(apiUrl).openConnection() as HttpURLConnection
        apiConn.requestMethod = "GET"
        apiConn.connectTimeout = 6000
        apiConn.readTimeout = 6000
        apiConn.setRequestProperty("Authorization", "Bearer $accessToken")
        apiConn.setRequestProperty("User-Agent", "Mozilla/5.0")
        
        if (apiConn.responseCode != HttpURLConnection.HTTP_OK) return null
        
        val apiResp = apiConn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(apiResp)
        
        val title = root.optString("name", "Playlist Spotify")
        val description = root.optString("description", "").takeIf { it.isNotBlank() }
        val ownerName = root.optJSONObject("owner")?.optString("display_name", "")?.takeIf { it.isNotBlank() }
        val coverUrl = root.optJSONArray("images")?.optJSONObject(0)?.optString("url")
        
        val tracksBlock = root.optJSONObject("tracks")
        // Only the items carried inside this one response are mapped.
        val itemsArray = tracksBlock?.optJSONArray("items") ?: JSONArray()
        
        val extractedTracks = mutableListOf<ExternalPlaylistItem>()
        for (i in 0 until itemsArray.length()) {
            val itemObj = itemsArray.optJSONObject(i) ?: continue
            // Items whose "track" is missing or null are skipped, and so are tracks without a name
            // below.
            val trackObj = itemObj.optJSONObject("track") ?: continue
            
            val trackTitle = trackObj.optString("name", "")
            if (trackTitle.isBlank()) continue
            
            val artistsArray = trackObj.optJSONArray("artists")
            val artistNamesList = mutableListOf<String>()
            if (artistsArray != null) {
                for (j in 0 until artistsArray.length()) {
                    val artistObj = artistsArray.optJSONObject(j)
                    val artistName = artistObj?.optString("name", "") ?: ""
                    if (artistName.isNotBlank()) artistNamesList.add(artistName)
                }
            }
            
            val albumObj = trackObj.optJSONObject("album")
            val albumTitle = albumObj?.optString("name", "")?.takeIf { it.isNotBlank() }
            // The first album image is used, falling back to the playlist cover.
            val albumCover = albumObj?.optJSONArray("images")?.optJSONObject(0)?.optString("url") ?: coverUrl
            
            val durationMs = trackObj.optLong("duration_ms", 0L)
            // Same conversion as the embed path: 180500 ms gives 180 s, and 0 gives null.
            val durationSeconds = if (durationMs > 0) durationMs / 1000L else null
            
            extractedTracks.add(
                ExternalPlaylistItem(
                    id = "sp_api_${i}_${trackTitle.hashCode()}",
                    title = trackTitle,
                    artist = artistNamesList.joinToString(", ").ifBlank { "Artista Sconosciuto" },
                    album = albumTitle,
                    durationSeconds = durationSeconds,
                    imageUrl = albumCover,
                    isSelected = true
                )
            )
        }

        // Unlike the embed path, the owner name here comes from display_name.
        return ExternalPlaylistMetadata(
            platform = ExternalPlatform.SPOTIFY,
            originalUrl = originalUrl,
            title = title,
            description = description,
            ownerName = ownerName,
            coverImageUrl = coverUrl,
            tracks = extractedTracks
        )
    }
}

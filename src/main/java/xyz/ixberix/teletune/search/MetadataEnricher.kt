/*
 * Fills in a track's missing album and artwork by searching the iTunes Search API, and accepts a
 * result only if it scores well enough against the track. enrich skips complete tracks and
 * placeholder titles, then checks the shared cache under a normalized artist/title/duration key.
 * On a miss it queries the API, parses each result with parseCandidate, and lets pickBestCandidate
 * rank them through textSimilarity and durationAdjustment. Each outcome is cached as a success, a
 * no-match, or a failure (for non-200 replies and exceptions), and fields the track already has
 * are kept.
 */
package xyz.ixberix.teletune.search

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import xyz.ixberix.teletune.domain.Track

private val bracketsRegex = Regex("")
private val featRegex = Regex("\\b(feat|ft|featuring)\\b.*", RegexOption.IGNORE_CASE)
private val extensionRegex = Regex("", RegexOption.IGNORE_CASE)
private val accentsRegex = Regex("\\p{InCombiningDiacriticalMarks}+")
private val nonAlnumRegex = Regex("")
private val numericRegex = Regex("")

/** Parole "passepartout" tipiche di messaggi vocali / tracks senza tag utili. */
private val genericTokens = setOf(
    "audio", "track", "traccia", "", "voice", "", "", "rec", "recording", "registrazione",
    "documento", "untitled", "unknown", "sconosciuto", "file", "nota", "vocale", "messaggio",
    "whatsapp", "new", "", "", "ogg", "opus", "flac", "wav", "",
)

/** Normalizza una stringa per il confronto fuzzy (titolo o artista). */
fun normalizeForMatch(input: String): String {
    fun clean(s: String, removeBrackets: Boolean): String {
        val trimmed = s.trim()
        var cleaned = extensionRegex.replace(trimmed, "")
        if (removeBrackets) {
            cleaned = bracketsRegex.replace(cleaned, " ")
        }
        // Drops everything from a standalone feat, ft or featuring word onward, so guest credits
        // do not dilute the token overlap.
        cleaned = cleaned.replace(featRegex, " ")
        // NFD splits accented letters into a base letter plus a combining mark, which accentsRegex
        // then strips, so é compares equal to e.
        val decomposed = Normalizer.normalize(cleaned, Normalizer.Form.NFD)
        val lower = decomposed
            .replace(accentsRegex, "")
            .lowercase(Locale.ROOT)
        return lower
            .replace(nonAlnumRegex, " ")
            .trim()
    }
    val normalized = clean(input, true)
    // If the bracket-removing pass leaves nothing, a second pass keeps the bracketed text so the
    // input still yields tokens.
    return if (normalized.isEmpty()) clean(input, false) else normalized
}

/** Determina se il titolo è composto solo da parole generiche o numeri. */
fun isPlaceholderTitle(title: String): Boolean {
    val clean = normalizeForMatch(title)
    val tokens = clean.split(' ').filter { it.isNotEmpty() }
    // A title with no tokens counts as a placeholder, so enrich never queries for it.
    if (tokens.isEmpty()) return true
    
    return tokens.all {
        it in genericTokens ||
            it.matches(numericRegex)
    }
}

/**
 * Dice coefficient over the two token sets: for {a,b,c} vs {a,b,d}, 2 shared tokens give 2*2/(3+3)
 * = 0.67. Either side being empty gives 0.
 */
fun textSimilarity(a: String, b: String): Double {
    val ta = normalizeForMatch(a).split(' ').filter { it.isNotEmpty() }.toSet()
    val tb = normalizeForMatch(b).split(' ').filter { it.isNotEmpty() }.toSet()
    if (ta.isEmpty() || tb.isEmpty()) return 0.0
    if (ta == tb) return 1.0
    
    val shared = ta.intersect(tb).size.toDouble()
    val base = (2.0 * shared) / (ta.size + tb.size)
    
    // When the smaller set is fully contained in the larger one, the score is raised to at least
    // 0.8: {love} vs {love, song, remix, live} gives base 2/5 = 0.4, lifted to 0.8.
    if (shared == min(ta.size, tb.size).toDouble()) {
        return max(base, SUBSET_SIMILARITY)
    }
    return base
}

private const val ARTIST_WEIGHT = 0.4
const val MIN_TITLE_SIMILARITY = 0.6
/**
 * The title weight and artist weight sum to 1.0, so a perfect match with no duration bonus scores
 * exactly 1.0.
 */
const val SCORE_THRESHOLD = 0.75
private const val SUBSET_SIMILARITY = 0.8
const val TITLE_ONLY_SIMILARITY_THRESHOLD = 0.90
private const val TITLE_WEIGHT = 0.6

/**
 * Missing or non-positive durations are neutral. For example, 200 s vs 203 s adds 0.1, vs 212 s
 * adds nothing, vs 225 s subtracts 0.1, and vs 240 s subtracts 0.25.
 */
fun durationAdjustment(trackSeconds: Long?, candidateSeconds: Long?): Double {
    if (trackSeconds == null || candidateSeconds == null || trackSeconds <= 0 || candidateSeconds <= 0) {
        return 0.0
    }
    val delta = abs(trackSeconds - candidateSeconds)
    return when {
        delta <= 5L -> 0.1
        delta <= 15L -> 0.0
        delta <= 30L -> -0.1
        else -> -0.25
    }
}

/** Ritorna il punteggio oppure `null` se scartato completamente. */
internal fun scoreCandidate(track: Track, candidate: MetadataCandidate): Double? {
    val tSim = textSimilarity(track.title, candidate.title)
    // A title below 0.6 similarity is rejected whatever the artist or duration.
    if (tSim < MIN_TITLE_SIMILARITY) return null
    
    val durAdj = durationAdjustment(track.durationSeconds, candidate.durationSeconds)
    val trackArtist = track.artist
    
    // Without a track artist the title alone must reach 0.9, and the raw similarity plus the
    // duration adjustment becomes the score; for example, 0.9 with a duration within 5 s gives
    // 1.0.
    if (trackArtist.isNullOrBlank()) {
        if (tSim < TITLE_ONLY_SIMILARITY_THRESHOLD) return null
        return tSim + durAdj
    }
    
    // A candidate without an artist gets 0 here, so at best it scores 0.6 + 0.1 = 0.7 and always
    // fails the 0.75 threshold. Title 1.0 with artist 0.8 scores 0.6 + 0.32 = 0.92.
    val aSim = candidate.artist?.let { textSimilarity(trackArtist, it) } ?: 0.0
    return (TITLE_WEIGHT * tSim) + (ARTIST_WEIGHT * aSim) + durAdj
}

/** Fra tutti i candidati sceglie il migliore (o `null` se nessuno supera la soglia). */
internal fun pickBestCandidate(track: Track, candidates: List<MetadataCandidate>): MetadataCandidate? {
    // Keeps scores at or above 0.75 and returns the highest; on a tie, maxByOrNull returns the
    // first in list order, which is API result order.
    return candidates
        .mapNotNull { candidate ->
            val score = scoreCandidate(track, candidate)
            if (score != null) candidate to score else null
        }
        .filter { (_, score) -> score >= SCORE_THRESHOLD }
        .maxByOrNull { it.second }
        ?.first
}

/**
 * Utility to enrich track metadata (resolve missing album art) using the iTunes Search API.
 */
object MetadataEnricher {
    /**
     * Shared by every enrich call, so outcomes persist for the life of the object and are reused
     * by any track with the same key.
     */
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

            // Duration is part of the key, with 0 for unknown, so the same artist and title with a
            // different length is looked up separately.
            val cacheKey = "${normalizeForMatch(track.artist.orEmpty())}_${normalizeForMatch(track.title)}_${track.durationSeconds ?: 0L}"

            // A live cache entry skips the network: stored info is merged, while a cached miss or
            // failure returns the track unchanged until it expires.
            cache.get(cacheKey)?.let { cached ->
                val info = cached.getOrNull()
                return@withContext info?.let { track.withInfo(it) } ?: track
            }

            try {
                val query = if (!track.artist.isNullOrBlank()) {
                    "${cleanString(track.artist)} ${cleanString(track.title)}"
                } else {
                    cleanString(track.title)
                }

                val encodedQuery = URLEncoder.encode(query.trim(), "UTF-8")
                // The base URL can be overridden through the teletune.itunes.url system property.
                // The query asks for at most ten song results.
                val url = URL("${System.getProperty("teletune.itunes.url", "https://itunes.apple.com")}/search?term=$encodedQuery&entity=song&limit=10")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Three-second connect and read limits bound how long this blocks the IO
                // dispatcher.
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
                                // A missing results array gives an empty list, which
                                // pickBestCandidate turns into a no-match that is cached for six
                                // hours.
                                for (i in 0 until (results?.length() ?: 0)) {
                                    add(parseCandidate(results!!.getJSONObject(i)))
                                }
                            }

                        val candidate = pickBestCandidate(track, candidates)
                        if (candidate == null) {
                            cache.putNoMatch(cacheKey)
                            return@withContext track
                        }
                        cache.putSuccess(cacheKey, candidate.info)
                        return@withContext track.withInfo(candidate.info)
                    } else {
                        // A non-200 status caches a failure, and control reaches the final line,
                        // which returns the track unchanged.
                        cache.putFailure(cacheKey)
                    }
                } finally {
                    // Runs on every path, including the early returns above.
                    connection.disconnect()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Network, HTTP and JSON errors cache a failure, so the same key is not queried
                // again for ten minutes.
                cache.putFailure(cacheKey)
            }

            track
        }

    /**
     * Only null fields are filled; a non-null value, even a blank one, is kept.
     */
    private fun Track.withInfo(info: MetadataInfo): Track =
        copy(
            artworkUrl = this.artworkUrl ?: info.artworkUrl,
            album = this.album ?: info.album,
        )

    /**
     * Prefers the 100 px artwork over the 60 px one and rewrites the size token to request 600 px
     * art. Milliseconds are truncated to whole seconds (215999 ms becomes 215 s), and a zero or
     * absent time becomes null, which durationAdjustment treats as neutral.
     */
    private fun parseCandidate(obj: JSONObject): MetadataCandidate {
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

    /**
     * Removes bracketed and parenthesized parts, the listed extensions, and everything from ft. or
     * feat. onward. If that leaves nothing, as with "(Intro)", the trimmed input is used instead.
     */
    private fun cleanString(input: String): String {
        val cleaned =
            input
                .replace(Regex("\\[.*?]|\\(.*?\\)|\\.mp3|\\.m4a|\\.flac|ft\\..*|feat\\..*", RegexOption.IGNORE_CASE), "")
                .trim()
        return cleaned.ifBlank { input.trim() }
    }
}

/*
 * Routes a playlist URL to the first extractor in its list that accepts it, so list order decides
 * when several match. canHandle is true if any extractor accepts. extract trims the URL first and
 * throws IllegalArgumentException when none does.
 */
package xyz.ixberix.teletune.importer

import xyz.ixberix.teletune.domain.ExternalPlatform
import xyz.ixberix.teletune.domain.ExternalPlaylistMetadata

class CompositePlaylistExtractor(
    private val extractors: List<ExternalPlaylistExtractor> = listOf(
        SpotifyPlaylistExtractor(),
        YouTubeMusicPlaylistExtractor()
    )
) : ExternalPlaylistExtractor {
    override fun canHandle(url: String): Boolean =
        extractors.any { it.canHandle(url) }

    override suspend fun extract(url: String): ExternalPlaylistMetadata {
        val trimmed = url.trim()
        val extractor = extractors.firstOrNull { it.canHandle(trimmed) }
            ?: throw IllegalArgumentException(
                "URL non supportato: inserisci un link valido di Spotify o YouTube Music."
            )
        return extractor.extract(trimmed)
    }

    fun detectPlatform(url: String): ExternalPlatform {
        val lower = url.trim().lowercase()
        return when {
            "spotify.com" in lower || "spotify.link" in lower -> ExternalPlatform.SPOTIFY
            "youtube.com" in lower || "youtu.be" in lower    -> ExternalPlatform.YOUTUBE_MUSIC
            else                                              -> ExternalPlatform.UNKNOWN
        }
    }
}

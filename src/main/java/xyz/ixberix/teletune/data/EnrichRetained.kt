package xyz.ixberix.teletune.data

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.search.MetadataEnricher

/**
 * Best-effort enrich + persist a freshly retained track via [MetadataEnricher.enrich]; if the
 * artwork url or album changed, the enriched track is written back through [updateTrackMetadata].
 * Never throws.
 */
internal suspend fun RoomMusicLibrary.enrichRetained(retained: Track) {
    try {
        val enriched = MetadataEnricher.enrich(retained)
        // Only a change in artwork or album causes a write, so changes to other enriched fields
        // alone are dropped.
        if (enriched.artworkUrl != retained.artworkUrl || enriched.album != retained.album) {
            updateTrackMetadata(enriched)
        }
    } catch (_: Exception) {
        // Best-effort: a failed enrichment never propagates.
    }
}

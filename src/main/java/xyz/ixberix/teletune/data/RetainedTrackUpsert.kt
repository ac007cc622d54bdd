package xyz.ixberix.teletune.data

import xyz.ixberix.teletune.domain.Track

// Corpo della transazione del retain: converte la traccia e la salva con merge.
internal class RetainedTrackUpsert(
        private val library: RoomMusicLibrary,
        private val retainedIncoming: Track,
) {
    /**
     * If toEntity throws, the call stops before upsertMerged is reached.
     */
    suspend operator fun invoke() = library.upsertMerged(with(library) { retainedIncoming.toEntity() })
}

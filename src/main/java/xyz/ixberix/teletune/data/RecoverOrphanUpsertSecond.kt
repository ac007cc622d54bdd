package xyz.ixberix.teletune.data

// Seconda chiamata di upsertMerged nel recupero dei file orfani.
internal class RecoverOrphanUpsertSecond(
        private val library: RoomMusicLibrary,
        private val entity: TrackEntity,
) {
    /**
     * Passes the entity unchanged and returns whatever upsertMerged returns.
     */
    suspend operator fun invoke() = library.upsertMerged(entity)
}

package xyz.ixberix.teletune.data

// Reinserisce (con merge) la riga di un file audio orfano recuperato.
internal class RecoverOrphanUpsertFirst(
        private val library: RoomMusicLibrary,
        private val entity: TrackEntity,
) {
    /**
     * Passes the entity unchanged and returns whatever upsertMerged returns.
     */
    suspend operator fun invoke() = library.upsertMerged(entity)
}

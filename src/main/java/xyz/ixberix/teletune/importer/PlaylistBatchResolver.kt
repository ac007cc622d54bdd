package xyz.ixberix.teletune.importer

import kotlinx.coroutines.flow.Flow
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.domain.ExternalPlaylistItem
import xyz.ixberix.teletune.domain.PlaylistImportState
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.telegram.TdLibEngine

/**
 * Astrae il processo di risoluzione e import di una playlist completa.
 */
interface PlaylistBatchResolver {
    /**
     * Cerca e importa tutti i brani di una playlist.
     *
     * @param playlistName Nome per la nuova playlist locale.
     * @param playlistColorHex Colore hex per la playlist (es. '#1DB954').
     * @param items Brani esterni da risolvere.
     * @param library Libreria musicale locale.
     * @param engine Motore TDLib per le ricerche cloud.
     * @param pacingDelayMs Pausa tra una ricerca e l'altra.
     * @return [Flow] di [PlaylistImportState] per l'UI di feedback.
     */
    fun resolveAndImport(
        playlistName: String,
        playlistColorHex: String = "#1DB954",
        items: List<ExternalPlaylistItem>,
        library: RoomMusicLibrary,
        engine: TdLibEngine,
        pacingDelayMs: Long = 1300L,
    ): Flow<PlaylistImportState>

    /**
     * Ritorna un punteggio che indica quanto un brano locale
     * corrisponde a un item esterno.
     *
     * @param candidate Brano locale da valutare.
     * @param target Item esterno di riferimento.
     * @return Punteggio del candidato.
     */
    fun scoreCandidate(candidate: Track, target: ExternalPlaylistItem): Int
}

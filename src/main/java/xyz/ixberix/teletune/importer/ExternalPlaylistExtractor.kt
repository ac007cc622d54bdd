package xyz.ixberix.teletune.importer

import xyz.ixberix.teletune.domain.ExternalPlaylistMetadata

/**
 * Astrae l'estrazione di playlist da servizi esterni.
 */
interface ExternalPlaylistExtractor {
    /**
     * Recupera i metadati della playlist + tutti i brani presenti.
     *
     * @param url Link alla playlist (es. https://open.spotify.com/playlist/xxx)
     * @return [ExternalPlaylistMetadata] della playlist
     */
    suspend fun extract(url: String): ExternalPlaylistMetadata

    /**
     * Indica se questo estrattore supporta la piattaforma dell'URL fornito.
     *
     * @param url Link playlist
     * @return true se l'estrattore conosce il formato dell'URL
     */
    fun canHandle(url: String): Boolean
}

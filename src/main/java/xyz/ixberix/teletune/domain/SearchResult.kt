package xyz.ixberix.teletune.domain

/**
 * Un risultato di ricerca restituito da un [provider]. [selectionRef] è il riferimento con cui
 * il risultato viene selezionato.
 */
data class SearchResult(
    val provider: String,
    val title: String,
    val artist: String?,
    val durationSeconds: Long?,
    val selectionRef: String,
)

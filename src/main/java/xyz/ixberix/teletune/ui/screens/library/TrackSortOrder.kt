/*
 * Sort choices for the library, each carrying the Italian label shown for it.
 */
package xyz.ixberix.teletune.ui.screens.library

enum class TrackSortOrder(val label: String) {
    RECENT("Più recenti"),
    LAST_PLAYED("Riprodotti"),
    TITLE_AZ("Titolo (A-Z)"),
    ARTIST_AZ("Artista (A-Z)"),
    DURATION("Durata"),
    SIZE("Dimensione")
}

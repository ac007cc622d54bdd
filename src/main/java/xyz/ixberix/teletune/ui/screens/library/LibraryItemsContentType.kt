package xyz.ixberix.teletune.ui.screens.library

import xyz.ixberix.teletune.ui.components.TrackUiModel

// Maps a list index to the content type of the item at that index.
private class LibraryItemsContentType(
    private val contentType: (TrackUiModel) -> Any?,
    private val items: List<TrackUiModel>,
) : (Int) -> Any? {
    /**
     * The index must fall within items; an out-of-range index throws from List.get.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

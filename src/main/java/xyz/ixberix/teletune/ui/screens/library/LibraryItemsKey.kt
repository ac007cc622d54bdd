package xyz.ixberix.teletune.ui.screens.library

import xyz.ixberix.teletune.ui.components.TrackUiModel

// Maps a list index to the key of the item at that index.
private class LibraryItemsKey(
    private val key: (TrackUiModel) -> Any,
    private val items: List<TrackUiModel>,
) : (Int) -> Any {
    /**
     * Compose lazy lists reject duplicate keys, so key must differ per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

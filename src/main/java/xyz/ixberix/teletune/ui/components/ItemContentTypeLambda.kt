package xyz.ixberix.teletune.ui.components

import xyz.ixberix.teletune.dlna.dmc.DlnaRendererDevice

// Maps a list index to the content type of the device at that position.
class ItemContentTypeLambda(
    private val contentType: (device: DlnaRendererDevice) -> Any?,
    private val items: List<DlnaRendererDevice>
) : (Int) -> Any? {
    /**
     * Reads items by index, so items must match the list's item count.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

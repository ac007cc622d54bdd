package xyz.ixberix.teletune.ui.components

import xyz.ixberix.teletune.dlna.dmc.DlnaRendererDevice

// Maps a list index to the key of the device at that position.
class ItemKeyLambda(
    private val key: (device: DlnaRendererDevice) -> Any,
    private val items: List<DlnaRendererDevice>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items; lazy lists need distinct keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

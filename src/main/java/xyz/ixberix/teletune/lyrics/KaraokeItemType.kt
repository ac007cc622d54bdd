package xyz.ixberix.teletune.lyrics

internal class KaraokeItemType(
    private val items: List<LrcLine>,
) : (Int) -> Any? {
    /**
     * Returning null gives every row the same content type.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the lookup still checks the index
        items[index]
        return null
    }
}

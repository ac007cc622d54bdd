/*
 * Turns a list index into a key by passing its line along
 */
package xyz.ixberix.teletune.lyrics

internal class KaraokeItemKey(
    private val key: (Int, LrcLine) -> Any,
    private val items: List<LrcLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

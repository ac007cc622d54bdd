/*
 * Maps an index to the content type of items[index]; out-of-range indexes throw.
 */
package xyz.ixberix.teletune.ui.screens.explore

class InlinedItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Returns the key function's result for the item at the given index.
 */
package xyz.ixberix.teletune.ui.screens.explore

class InlinedItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

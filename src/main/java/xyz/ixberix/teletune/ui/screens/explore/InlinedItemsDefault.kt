/*
 * A singleton function that ignores its argument and always returns null.
 */
package xyz.ixberix.teletune.ui.screens.explore

object InlinedItemsDefault : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? {
        return null
    }
}

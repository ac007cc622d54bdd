package xyz.ixberix.teletune.ui.screens.explore

import kotlin.jvm.internal.Lambda

// Default for the list: no item reports a value
object ExploreNullItemKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(item: Any?): Nothing? = null
}

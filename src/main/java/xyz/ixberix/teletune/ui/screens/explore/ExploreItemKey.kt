/*
 * Turns a per-item key function into an index-based one by reading items[index] first.
 */
package xyz.ixberix.teletune.ui.screens.explore

import kotlin.jvm.internal.Lambda

class ExploreItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

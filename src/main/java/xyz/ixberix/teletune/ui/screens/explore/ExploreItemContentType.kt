/*
 * Turns a per-item content-type function into an index-based one by reading items[index] first.
 */
package xyz.ixberix.teletune.ui.screens.explore

import kotlin.jvm.internal.Lambda

class ExploreItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Returns null as the content type for every row, after indexing `items`.
 */
package xyz.ixberix.teletune.ui.components

import xyz.ixberix.teletune.domain.Track

class TrackItemContentTypeLambda(private val items: List<Track>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}

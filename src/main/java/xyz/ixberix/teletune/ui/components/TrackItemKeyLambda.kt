/*
 * Builds each lazy-list key by passing the row index and its track to `key`.
 */
package xyz.ixberix.teletune.ui.components

import xyz.ixberix.teletune.domain.Track

class TrackItemKeyLambda(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/*
 * Keeps a shuffled playback order alongside the queue. rebuild makes a new permutation with the
 * current track first. sync keeps the existing permutation when the queue still holds the same
 * tracks, and rebuilds otherwise. next and previous walk that order, optionally wrapping around.
 * The injected Random decides the permutation, so a seeded one gives a repeatable order.
 */
package xyz.ixberix.teletune.player

import kotlin.random.Random
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.isSameTrackAs

class ShuffleOrder(
    private val random: Random = Random.Default,
) {
    private var order: List<Track> = emptyList()

    val tracks: List<Track>
        get() = order

    fun rebuild(queue: List<Track>, current: Track?) {
        val currentIndex = current?.let { playing -> queue.indexOfFirst { it.isSameTrackAs(playing) } } ?: -1
        order = if (currentIndex >= 0) {
            // Example: queue [A,B,C] with current B gives [B] followed by A and C in random order.
            listOf(queue[currentIndex]) + queue.filterIndexed { index, _ -> index != currentIndex }.shuffled(random)
        } else {
            queue.shuffled(random)
        }
    }

    fun sync(queue: List<Track>, current: Track?) {
        // Each ordered track is mapped to the queue's matching instance, so newer Track objects
        // replace stale ones and the order is kept. A size mismatch forces a rebuild.
        val matched = if (queue.size == order.size) {
            order.map { track -> queue.firstOrNull { it.isSameTrackAs(track) } }
        } else {
            emptyList()
        }
        // The distinct check rejects the order when two entries match the same queue item.
        val isCompatible = matched.all { it != null } &&
            matched.distinct().size == queue.size
        if (isCompatible) {
            order = matched.filterNotNull()
        } else {
            rebuild(queue, current)
        }
    }

    fun next(current: Track?, wrap: Boolean): Track? {
        if (order.isEmpty()) return null
        val index = current?.let { playing -> order.indexOfFirst { it.isSameTrackAs(playing) } } ?: -1
        return when {
            // If current is not in the order, playback starts at the first shuffled track.
            index < 0 -> order.firstOrNull()
            index < order.lastIndex -> order[index + 1]
            // Wrapping needs at least two tracks, so a one-track order returns null at its end.
            wrap && order.size > 1 -> order.first()
            else -> null
        }
    }

    fun previous(current: Track?, wrap: Boolean): Track? {
        if (order.isEmpty()) return null
        val index = current?.let { playing -> order.indexOfFirst { it.isSameTrackAs(playing) } } ?: -1
        return when {
            // Unlike next, a current track that is not in the order gives null rather than a
            // starting track.
            index > 0 -> order[index - 1]
            index == 0 && wrap && order.size > 1 -> order.last()
            else -> null
        }
    }
}

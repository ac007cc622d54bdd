/*
 * Pure functions that return a new queue for "play next", "add to end" and replacing a saved
 * track. Tracks are compared with isSameTrackAs, and the input list is never modified.
 */
package xyz.ixberix.teletune.player

import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.domain.isSameTrackAs

fun queueWithTrackNext(queue: List<Track>, current: Track?, track: Track): List<Track> {
    // Enqueuing the track that is currently playing leaves the queue as it is.
    if (track.isSameTrackAs(current)) return queue
    // Any existing copy is removed first, so the track appears only once after insertion.
    val list = queue.filterNot { it.isSameTrackAs(track) }.toMutableList()
    val currentIndex = current?.let { playing -> list.indexOfFirst { it.isSameTrackAs(playing) } } ?: -1
    // Example: with queue [A,B,C], current B and track D, currentIndex is 1, so D goes in at 2,
    // giving [A,B,D,C]. If current is missing, the index is -1 and D goes to the front.
    val insertAt = (currentIndex + 1).coerceAtMost(list.size)
    list.add(insertAt, track)
    return list
}

fun queueWithTrackLast(queue: List<Track>, current: Track?, track: Track): List<Track> {
    if (track.isSameTrackAs(current)) return queue
    val rest = queue.filterNot { it.isSameTrackAs(track) }
    return rest + track
}

/**
 * Replaces the stored track matching [saved] with the saved instance.
 * Returns null when the track is not queued.
 */
fun queueWithTrackSaved(queue: List<Track>, saved: Track): List<Track>? {
    val index = queue.indexOfFirst { it.isSameTrackAs(saved) }
    if (index < 0) return null
    // Works on a copy, so the caller's list is unchanged.
    return queue.toMutableList().apply { this[index] = saved }
}

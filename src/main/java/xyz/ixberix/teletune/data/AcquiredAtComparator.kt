/*
 * Compares two tracks by the acquisition time the repository reports for each, so it needs that
 * repository instance.
 */
package xyz.ixberix.teletune.data

import xyz.ixberix.teletune.domain.Track

/** Orders tracks by acquisition time, newest first. */
internal class AcquiredAtComparator(private val impl: LocalMusicRepositoryImpl) : Comparator<Track> {
    override fun compare(a: Track, b: Track): Int {
        val aTime = impl.getAcquiredAtEpochMs(a)
        val bTime = impl.getAcquiredAtEpochMs(b)
        // Passing b before a reverses the natural order.
        return compareValues(bTime, aTime)
    }
}

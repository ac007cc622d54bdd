package xyz.ixberix.teletune.data

import xyz.ixberix.teletune.domain.Track

/** Orders tracks by last play time, most recent first. */
internal class LastPlayedComparator : Comparator<Track> {
    /**
     * Operands are swapped to give newest first; a null time sorts last.
     */
    override fun compare(a: Track, b: Track): Int =
        compareValues(b.lastPlayedEpochMs, a.lastPlayedEpochMs)
}

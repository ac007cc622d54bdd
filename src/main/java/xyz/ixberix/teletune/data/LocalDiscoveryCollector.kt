/*
 * Turns each emitted list of track rows into discovery data and passes it to the wrapped
 * collector: only local-provider tracks count, capped at 20 recent and 20 played entries, plus
 * sorted distinct album and genre names.
 */
package xyz.ixberix.teletune.data

import kotlinx.coroutines.flow.FlowCollector
import xyz.ixberix.teletune.domain.LocalDiscoveryData

internal class LocalDiscoveryCollector(
    private val collector: FlowCollector<LocalDiscoveryData>,
    private val impl: LocalMusicRepositoryImpl,
) : FlowCollector<List<TrackEntity>> {
    override suspend fun emit(value: List<TrackEntity>) {
        val localTracks = value.filter { it.provider == "local" }.map { with(impl) { it.toDomain() } }
        val recent = localTracks.sortedWith(AcquiredAtComparator(impl)).take(20)
        // Tracks with no last-played time are dropped before sorting, so this list can be shorter
        // than the recent one.
        val lastPlayed = localTracks
            .filter { it.lastPlayedEpochMs != null }
            .sortedWith(LastPlayedComparator())
            .take(20)
        val albums = localTracks.mapNotNull { it.album }.distinct().sorted()
        val genres = localTracks.mapNotNull { it.genre }.distinct().sorted()
        collector.emit(LocalDiscoveryData(recent, lastPlayed, albums, genres))
    }
}

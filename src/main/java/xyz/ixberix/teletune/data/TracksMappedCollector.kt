/*
 * Forwards each emitted TrackEntity list to the downstream collector after converting every row to
 * a domain Track.
 */
package xyz.ixberix.teletune.data

import kotlinx.coroutines.flow.FlowCollector

import xyz.ixberix.teletune.domain.Track

class TracksMappedCollector(
        private val downstream: FlowCollector<List<Track>>,
) : FlowCollector<List<TrackEntity>> {
    override suspend fun emit(value: List<TrackEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}

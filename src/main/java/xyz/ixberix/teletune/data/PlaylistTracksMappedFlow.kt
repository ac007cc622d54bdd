/*
 * Wraps a flow of TrackEntity lists so each collector receives domain Track lists instead; every
 * collect call subscribes to the upstream flow through a one-off adapter collector.
 */
package xyz.ixberix.teletune.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import xyz.ixberix.teletune.domain.Track

/** @suppress */
class PlaylistTracksMappedFlow(
    private val upstream: Flow<List<TrackEntity>>,
) : Flow<List<Track>> {
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        val flowCollector =
            object : FlowCollector<List<TrackEntity>> {
                override suspend fun emit(rows: List<TrackEntity>) {
                    // Rows are mapped one by one, so the emitted list keeps upstream order and
                    // size.
                    collector.emit(rows.map { row -> row.toDomain() })
                }
            }
        upstream.collect(flowCollector)
    }
}

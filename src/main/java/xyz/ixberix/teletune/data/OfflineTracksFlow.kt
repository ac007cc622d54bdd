package xyz.ixberix.teletune.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import xyz.ixberix.teletune.domain.Track

/** Maps the offline tracks from Room to the domain model. */
class OfflineTracksFlow(private val source: Flow<List<TrackEntity>>) : Flow<List<Track>> {
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        // Every list from Room is mapped whole and emitted as one list, so collectors see the same
        // update rhythm as the source.
        source.collect { collector.emit(it.map(TrackEntity::toDomain)) }
    }
}

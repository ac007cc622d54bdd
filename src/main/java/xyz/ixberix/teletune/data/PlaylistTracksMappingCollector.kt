package xyz.ixberix.teletune.data

import kotlinx.coroutines.flow.FlowCollector
import xyz.ixberix.teletune.domain.Track

/** Maps a playlist's Room tracks to the domain model. */
class PlaylistTracksMappingCollector(private val collector: FlowCollector<List<Track>>) :
    FlowCollector<List<TrackEntity>> {
    override suspend fun emit(value: List<TrackEntity>) {
        // Maps the entire list on every emission, and an empty list passes through as empty.
        collector.emit(value.map(TrackEntity::toDomain))
    }
}

package xyz.ixberix.teletune.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import xyz.ixberix.teletune.domain.Track

// Converte ogni lista di TrackEntity emessa dal flow sorgente in tracce di dominio.
class TracksMappedFlow(private val upstream: Flow<List<TrackEntity>>) : Flow<List<Track>> {
    /**
     * Every collect call starts its own upstream collection with a fresh collector, so nothing is
     * cached here.
     */
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        upstream.collect(TracksMappedCollector(collector))
    }
}

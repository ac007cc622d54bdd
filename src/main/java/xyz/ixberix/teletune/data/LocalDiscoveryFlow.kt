/*
 * Collecting this flow collects the track-list upstream through a LocalDiscoveryCollector, so each
 * upstream list reaches the caller as discovery data.
 */
package xyz.ixberix.teletune.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import xyz.ixberix.teletune.domain.LocalDiscoveryData

internal class LocalDiscoveryFlow(
    private val upstream: Flow<List<TrackEntity>>,
    private val impl: LocalMusicRepositoryImpl,
) : Flow<LocalDiscoveryData> {
    override suspend fun collect(collector: FlowCollector<LocalDiscoveryData>) {
        upstream.collect(LocalDiscoveryCollector(collector, impl))
    }
}

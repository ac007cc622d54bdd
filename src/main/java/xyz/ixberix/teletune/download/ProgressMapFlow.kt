/*
 * Turns the flow of download rows into a flow of progress maps, holding no state itself.
 */
package xyz.ixberix.teletune.download

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import xyz.ixberix.teletune.data.DownloadEntity

class ProgressMapFlow(
    private val upstream: Flow<List<DownloadEntity>>,
) : Flow<Map<String, DownloadProgress>> {
    override suspend fun collect(collector: FlowCollector<Map<String, DownloadProgress>>) {
        // Each collect starts a new upstream collection through a fresh ProgressMapCollector.
        upstream.collect(ProgressMapCollector(collector))
    }
}

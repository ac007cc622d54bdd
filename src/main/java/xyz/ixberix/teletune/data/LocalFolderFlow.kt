/*
 * Collecting this flow collects the folder-row upstream through a LocalFolderCollector, so each
 * upstream list arrives converted and the work reruns for every collection.
 */
package xyz.ixberix.teletune.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import xyz.ixberix.teletune.domain.LocalFolder

internal class LocalFolderFlow(
    private val upstream: Flow<List<LocalFolderEntity>>,
    private val impl: LocalMusicRepositoryImpl,
) : Flow<List<LocalFolder>> {
    override suspend fun collect(collector: FlowCollector<List<LocalFolder>>) {
        upstream.collect(LocalFolderCollector(collector, impl))
    }
}

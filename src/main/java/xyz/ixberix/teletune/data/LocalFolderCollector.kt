/*
 * Converts each emitted list of folder rows to domain folders with the repository's mapping and
 * forwards it in the same order.
 */
package xyz.ixberix.teletune.data

import kotlinx.coroutines.flow.FlowCollector
import xyz.ixberix.teletune.domain.LocalFolder

internal class LocalFolderCollector(
    private val collector: FlowCollector<List<LocalFolder>>,
    private val impl: LocalMusicRepositoryImpl,
) : FlowCollector<List<LocalFolderEntity>> {
    override suspend fun emit(value: List<LocalFolderEntity>) {
        collector.emit(value.map { with(impl) { it.toDomain() } })
    }
}

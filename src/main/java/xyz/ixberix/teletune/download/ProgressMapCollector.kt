/*
 * Converts each list of download rows into a map from trackId to DownloadProgress and emits it to
 * the wrapped collector, one map per list.
 */
package xyz.ixberix.teletune.download

import kotlinx.coroutines.flow.FlowCollector

import xyz.ixberix.teletune.data.DownloadEntity

class ProgressMapCollector(
    private val collector: FlowCollector<Map<String, DownloadProgress>>,
) : FlowCollector<List<DownloadEntity>> {
    override suspend fun emit(value: List<DownloadEntity>) {
        // Duplicate trackIds keep the last entity; an empty list emits an empty map.
        collector.emit(
            value.associate { entity ->
                entity.trackId to
                    DownloadProgress(
                        trackId = entity.trackId,
                        status = DownloadStatus.fromString(entity.status),
                        progress = entity.progress,
                        error = entity.error,
                    )
            },
        )
    }
}

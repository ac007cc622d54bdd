package xyz.ixberix.teletune.download

import kotlinx.coroutines.flow.FlowCollector

import xyz.ixberix.teletune.data.DownloadEntity

class ProgressMapCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Map<String, DownloadProgress>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // value must be a List<DownloadEntity>; any other type fails here.
        val list = value as List<DownloadEntity>
        // associate keeps the last entity for a repeated trackId, so duplicates collapse into one
        // entry.
        collector.emit(
            list.associate { entity ->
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

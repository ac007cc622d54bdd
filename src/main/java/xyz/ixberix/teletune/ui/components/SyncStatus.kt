package xyz.ixberix.teletune.ui.components

/**
 * Visual sync status buckets.
 */
enum class SyncStatus {
    /**
     * Buckets only; the text shown for each comes from SyncHeaderUiState.statusLabel.
     */
    OFFLINE,
    CONNECTING,
    SYNCING,
    SYNCED,
    ERROR
}

package xyz.ixberix.teletune.ui.components

/**
 * Aggregated UI state ready for rendering.
 *
 * @property status Status bucket.
 * @property statusLabel Label shown for the status.
 * @property isSyncing True while a sync is in progress.
 * @property canManualRefresh True when the user can trigger a manual refresh.
 */
data class SyncHeaderUiState(
    val status: SyncStatus,
    val statusLabel: String,
    val isSyncing: Boolean,
    val canManualRefresh: Boolean
)

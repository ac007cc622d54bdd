/*
 * Holds the settings screen's state as one immutable value that combines theme flags, storage
 * sizes, DLNA server state, monitored folders and busy flags.
 */
package xyz.ixberix.teletune.ui.screens.settings

import xyz.ixberix.teletune.dlna.DlnaServerState
import xyz.ixberix.teletune.domain.LocalFolder

/**
 * Both storage sizes are counted in bytes and start at zero.
 */
data class SettingsUiState(
    val isDarkMode: Boolean = false,
    val dynamicColor: Boolean = true,
    val telegramCacheBytes: Long = 0,
    val offlineStorageBytes: Long = 0,
    val isCalculatingStorage: Boolean = false,
    val isClearingCache: Boolean = false,
    val dlnaServerState: DlnaServerState = DlnaServerState(),
    val monitoredFolders: List<LocalFolder> = emptyList(),
    val isScanningFolders: Boolean = false,
    val isTelegramBotEnabled: Boolean = true
)

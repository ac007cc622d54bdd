/*
 * Backs the settings screen with one SettingsUiState flow that merges three observed sources (DLNA
 * server state, monitored local folders, the Telegram bot toggle) with storage figures it computes
 * itself. Folder, cache and offline actions run in viewModelScope, set a busy flag, do their work,
 * then call refreshStorageStats so the byte counts follow each change. Toggles, the bot username,
 * logout and session termination are handed straight to the engine, DLNA manager or settings
 * manager.
 */
package xyz.ixberix.teletune.ui.screens.settings

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import xyz.ixberix.teletune.data.ProviderSettingsManager
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.dlna.DlnaServerManager
import xyz.ixberix.teletune.domain.LocalMusicRepository
import xyz.ixberix.teletune.telegram.TdLibEngine

class SettingsViewModel(
    private val engine: TdLibEngine,
    private val library: RoomMusicLibrary,
    private val localMusicRepository: LocalMusicRepository,
    private val providerSettingsManager: ProviderSettingsManager
) : ViewModel() {

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * Each collector runs for the life of viewModelScope; since every writer uses update, the
     * sources and the storage refresh each change their own fields without overwriting the others.
     */
    init {
        refreshStorageStats()
        viewModelScope.launch {
            DlnaServerManager.serverState.collect { dlnaState ->
                _uiState.update { it.copy(dlnaServerState = dlnaState) }
            }
        }
        viewModelScope.launch {
            localMusicRepository.observeMonitoredFolders().collect { folders ->
                _uiState.update { it.copy(monitoredFolders = folders) }
            }
        }
        viewModelScope.launch {
            providerSettingsManager.isTelegramBotEnabled.collect { enabled ->
                _uiState.update { it.copy(isTelegramBotEnabled = enabled) }
            }
        }
    }

    fun toggleTelegramBot(enabled: Boolean) {
        providerSettingsManager.setTelegramBotEnabled(enabled)
    }

    // ── Local folders ─────────────────────────────────────────────────────────

    fun addLocalFolder(uri: Uri, displayName: String) {
        viewModelScope.launch {
            // refreshStorageStats launches its own coroutine and returns at once, so
            // isScanningFolders is cleared before the new byte counts arrive.
            _uiState.update { it.copy(isScanningFolders = true) }
            localMusicRepository.addFolder(uri, displayName)
            refreshStorageStats()
            _uiState.update { it.copy(isScanningFolders = false) }
        }
    }

    fun removeLocalFolder(folderId: String) {
        viewModelScope.launch {
            localMusicRepository.removeFolder(folderId)
            refreshStorageStats()
        }
    }

    fun rescanLocalFolders() {
        viewModelScope.launch {
            _uiState.update { it.copy(isScanningFolders = true) }
            localMusicRepository.rescanAllFolders()
            refreshStorageStats()
            _uiState.update { it.copy(isScanningFolders = false) }
        }
    }

    // ── DLNA ──────────────────────────────────────────────────────────────────

    fun toggleDlnaServer(context: Context) {
        DlnaServerManager.toggleServer(context)
    }

    // ── Storage management ────────────────────────────────────────────────────

    fun refreshStorageStats() {
        viewModelScope.launch {
            _uiState.update { it.copy(isCalculatingStorage = true) }
            val cacheBytes   = withContext(Dispatchers.IO) { engine.getTelegramCacheSize() }
            val offlineTracks = withContext(Dispatchers.IO) { library.getAllOffline() }
            // Each offline track counts its stored fileSizeBytes, else the length of the file at
            // retainedPath (File.length gives 0 for a missing file), else zero; e.g. tracks of
            // 3000000 bytes, null with a 2000000-byte retained file, and null with no path sum to
            // 5000000.
            val offlineBytes = offlineTracks.sumOf { track ->
                track.fileSizeBytes
                    ?: track.retainedPath?.let { File(it).length() }
                    ?: 0L
            }
            _uiState.update {
                it.copy(
                    telegramCacheBytes    = cacheBytes,
                    offlineStorageBytes   = offlineBytes,
                    isCalculatingStorage  = false
                )
            }
        }
    }

    /**
     * onComplete receives the result of clearTelegramCache and runs after isClearingCache is
     * reset, but before the relaunched storage refresh finishes.
     */
    fun clearTelegramCache(onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isClearingCache = true) }
            val ok = withContext(Dispatchers.IO) { engine.clearTelegramCache() }
            refreshStorageStats()
            _uiState.update { it.copy(isClearingCache = false) }
            onComplete(ok)
        }
    }

    /**
     * Both clears run in order inside one IO block; unlike clearTelegramCache, no busy flag is set
     * and the cache result is not passed on.
     */
    fun clearAllOffline(alsoTelegramCache: Boolean, onComplete: () -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                library.clearAllOffline()
                if (alsoTelegramCache) engine.clearTelegramCache()
            }
            refreshStorageStats()
            onComplete()
        }
    }

    // ── Session management ────────────────────────────────────────────────────

    fun updateBotUsername(username: String) {
        engine.connectToBot(username)
    }

    fun logout(context: Context) {
        // Removes every entry in the teletune_auth preferences before the engine logs out.
        context.getSharedPreferences("teletune_auth", Context.MODE_PRIVATE).edit().clear().apply()
        engine.logout()
    }

    fun terminateOtherSessions(onComplete: () -> Unit) {
        engine.terminateOtherTeleTuneSessions(onComplete)
    }

    class Factory(
        private val engine: TdLibEngine,
        private val library: RoomMusicLibrary,
        private val localMusicRepository: LocalMusicRepository,
        private val providerSettingsManager: ProviderSettingsManager
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a SettingsViewModel, so the cast holds only when
         * that class is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SettingsViewModel(engine, library, localMusicRepository, providerSettingsManager) as T
        }
    }
}

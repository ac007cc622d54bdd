/*
 * Holds the explore screen's state as one immutable value; every field has a default, so
 * ExploreUiState() starts empty, and updates copy it with changed fields.
 */
package xyz.ixberix.teletune.ui.screens.explore

import xyz.ixberix.teletune.domain.FolderNode
import xyz.ixberix.teletune.domain.LocalDiscoveryData
import xyz.ixberix.teletune.domain.LocalFolder
import xyz.ixberix.teletune.domain.SearchSuggestion
import xyz.ixberix.teletune.ui.components.TrackUiModel

data class ExploreUiState(
    val searchQuery: String = "",
    val suggestions: List<SearchSuggestion> = emptyList(),
    val botTracks: List<TrackUiModel> = emptyList(),
    val isSearching: Boolean = false,
    val isSyncingHistory: Boolean = false,
    val autoPlayEnabled: Boolean = true,
    val activeDownloads: Set<String> = emptySet(),
    val botUsername: String? = null,
    val botChatId: Long? = null,
    val isBotEnabled: Boolean = true,
    val localDiscovery: LocalDiscoveryData = LocalDiscoveryData(),
    val folderHierarchy: FolderNode? = null,
    val monitoredFolders: List<LocalFolder> = emptyList(),
    val selectedFilter: FilterDetailUiModel? = null
)

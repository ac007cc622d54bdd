/*
 * Picks the body of the main screen from an integer tab index and wires each screen to its view
 * model. It applies the caller's padding and collects the UI state flows of the four view models
 * as Compose state. Each screen then gets its state plus callbacks, which are mostly method
 * references straight into the matching view model. App-wide values the router does not own are
 * passed through unchanged: the dark mode and dynamic color flags with their change handlers, the
 * localOnly flag and the shared add-to-playlist handler.
 */
package xyz.ixberix.teletune.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.telegram.TdLibEngine
import xyz.ixberix.teletune.ui.screens.explore.ExploreScreen
import xyz.ixberix.teletune.ui.screens.explore.ExploreViewModel
import xyz.ixberix.teletune.ui.screens.library.LibraryScreen
import xyz.ixberix.teletune.ui.screens.library.LibraryViewModel
import xyz.ixberix.teletune.ui.screens.playlists.PlaylistsScreen
import xyz.ixberix.teletune.ui.screens.playlists.PlaylistsViewModel
import xyz.ixberix.teletune.ui.screens.settings.SettingsScreen
import xyz.ixberix.teletune.ui.screens.settings.SettingsViewModel

/**
 * Routes the body content for each tab.
 * Collects ViewModel state and delegates to the appropriate screen composable.
 */
@Composable
fun TeleTuneTabRouter(
    tab: Int,
    paddingValues: PaddingValues,
    context: Context,
    engine: TdLibEngine,
    library: RoomMusicLibrary,
    localOnly: Boolean,
    darkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    dynamicColor: Boolean,
    onDynamicColorChange: (Boolean) -> Unit,
    libraryViewModel: LibraryViewModel,
    exploreViewModel: ExploreViewModel,
    playlistsViewModel: PlaylistsViewModel,
    settingsViewModel: SettingsViewModel,
    onAddToPlaylist: (Track) -> Unit
) {
    // All four flows are collected here, before the branch, so their subscriptions last as long as
    // the router whichever tab is shown. Through the delegate, each value is read only in the
    // branch that uses it.
    val libraryState by libraryViewModel.uiState.collectAsState()
    val exploreState by exploreViewModel.uiState.collectAsState()
    val playlistsState by playlistsViewModel.uiState.collectAsState()
    val settingsState by settingsViewModel.uiState.collectAsState()

    // The caller's padding is applied once around every tab, so none of the screens takes a
    // padding parameter.
    Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
        // The branch has no else, so any index outside 0 to 3 leaves the padded box empty.
        when (tab) {
            // Tab 0 is the library. Its add-to-playlist action is the caller's handler, the same
            // one the Explore tab receives.
            0 -> {
                LibraryScreen(
                    state = libraryState,
                    onSearchQueryChange = libraryViewModel::onSearchQueryChange,
                    onSortOrderChange = libraryViewModel::onSortOrderChange,
                    onPlayTrack = libraryViewModel::playTrack,
                    onPlayAll = libraryViewModel::playAll,
                    onEnqueueNext = libraryViewModel::enqueueNext,
                    onEnqueueLast = libraryViewModel::enqueueLast,
                    onAddToPlaylist = onAddToPlaylist,
                    onRemoveOfflineCopy = libraryViewModel::removeOfflineCopy
                )
            }
            1 -> {
                // Tapping a track plays the whole playlist from the track's position, found with
                // indexOf. With entries [A, B, A], a tap on either A starts at index 0. A track
                // equal to no entry gives -1, which is passed on as is.
                PlaylistsScreen(
                    state = playlistsState,
                    engine = engine,
                    library = library,
                    onSelectPlaylist = playlistsViewModel::onSelectPlaylist,
                    onCreatePlaylist = { name, color -> playlistsViewModel.onCreatePlaylist(name, color) },
                    onDeletePlaylist = playlistsViewModel::onDeletePlaylist,
                    onPlayTrackInPlaylist = { track, inPlaylist ->
                        playlistsViewModel.onPlayPlaylist(inPlaylist, inPlaylist.indexOf(track))
                    },
                    onTogglePlayPause = playlistsViewModel::onTogglePlayPause,
                    onRemoveTrackFromPlaylist = playlistsViewModel::onRemoveTrackFromPlaylist,
                    onMoveTrackInPlaylist = playlistsViewModel::onMoveTrackInPlaylist
                )
            }
            2 -> {
                // Sort order is a separate flow collected inside this branch. It is subscribed
                // only while the Explore tab is showing and is subscribed afresh each time the tab
                // is reopened.
                val exploreSortOrder by exploreViewModel.sortOrder.collectAsState()
                // Both search calls carry the localOnly flag given to the router. A submit reports
                // its messages as short toasts on the passed-in context. Queuing a folder picks
                // the shuffled or the in-order play call from the shuffle flag.
                ExploreScreen(
                    state = exploreState,
                    engine = engine,
                    sortOrder = exploreSortOrder,
                    onSortOrderChange = exploreViewModel::onSortOrderChange,
                    onSearchQueryChange = { exploreViewModel.onSearchQueryChange(it, localOnly) },
                    onSearchSubmit = { q ->
                        exploreViewModel.onSearchSubmit(q, localOnly) { msg ->
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    },
                    onToggleAutoPlay = exploreViewModel::onAutoPlayToggle,
                    onPlayOrDownloadTrack = exploreViewModel::playOrDownloadTrack,
                    onPlayPlaylist = exploreViewModel::playAll,
                    onDownloadTrack = exploreViewModel::downloadTrack,
                    onEnqueueNext = exploreViewModel::enqueueNext,
                    onEnqueueLast = exploreViewModel::enqueueLast,
                    onAddToPlaylist = onAddToPlaylist,
                    onDeleteTrackFromCatalog = exploreViewModel::deleteTrackMessage,
                    onDeleteMessage = exploreViewModel::deleteBotMessage,
                    onPlayTrackInQueue = { track, playlist ->
                        exploreViewModel.playLocalTrack(track, playlist)
                    },
                    onQueueTracks = { tracks, shuffle ->
                        if (shuffle) exploreViewModel.playLocalFolderShuffled(tracks)
                        else exploreViewModel.playLocalFolder(tracks)
                    },
                    onAlbumSelect = exploreViewModel::selectAlbum,
                    onGenreSelect = exploreViewModel::selectGenre,
                    onFilterClear = exploreViewModel::clearSelectedFilter,
                    localOnly = localOnly
                )
            }
            3 -> {
                // Settings gets darkMode and dynamicColor from the caller rather than from
                // settingsState, so toggling them goes through the caller's handlers. Every other
                // action is a direct reference into the settings view model.
                SettingsScreen(
                    state = settingsState,
                    engine = engine,
                    library = library,
                    darkMode = darkMode,
                    onDarkModeChange = onDarkModeChange,
                    dynamicColor = dynamicColor,
                    onDynamicColorChange = onDynamicColorChange,
                    onSaveBotUsername = settingsViewModel::updateBotUsername,
                    onClearTelegramCache = settingsViewModel::clearTelegramCache,
                    onClearOfflineStorage = settingsViewModel::clearAllOffline,
                    onLogout = settingsViewModel::logout,
                    onTerminateOtherSessions = settingsViewModel::terminateOtherSessions,
                    onToggleDlna = settingsViewModel::toggleDlnaServer,
                    onToggleBot = settingsViewModel::toggleTelegramBot,
                    onAddLocalFolder = settingsViewModel::addLocalFolder,
                    onRemoveLocalFolder = settingsViewModel::removeLocalFolder,
                    onRescanLocalFolders = settingsViewModel::rescanLocalFolders
                )
            }
        }
    }
}

/*
 * Shows the sign-in screen or the main app, depending on the Telegram engine's auth state. Once
 * signed in, it builds the shared services and view models a single time and wires them into a
 * Scaffold with a mini player, a tab bar and the tab content. Choices at screen level are plain
 * Compose state inside MainContent: the selected tab, the full player, the create-playlist dialog,
 * the playlist picker and the what's-new dialog. The overlays are composed after the Scaffold, so
 * they sit above it.
 */
package xyz.ixberix.teletune

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import xyz.ixberix.teletune.data.DatabaseProvider
import xyz.ixberix.teletune.data.LocalMusicRepositoryImpl
import xyz.ixberix.teletune.data.PrivateArtworkStore
import xyz.ixberix.teletune.data.ProviderSettingsManager
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.download.TrackDownloadCoordinatorHolder
import xyz.ixberix.teletune.telegram.TdLibEngine
import xyz.ixberix.teletune.telegram.TdLibEngineHolder
import xyz.ixberix.teletune.ui.WhatsNewDialog
import xyz.ixberix.teletune.ui.components.MiniPlayerUiState
import xyz.ixberix.teletune.ui.components.ModernMiniPlayer
import xyz.ixberix.teletune.ui.components.TeleTuneTopBar
import xyz.ixberix.teletune.ui.markWhatsNewSeen
import xyz.ixberix.teletune.ui.resolveWhatsNewOnLaunch
import xyz.ixberix.teletune.ui.screens.TeleTuneTabRouter
import xyz.ixberix.teletune.ui.screens.auth.AuthScreen
import xyz.ixberix.teletune.ui.screens.auth.AuthViewModel
import xyz.ixberix.teletune.ui.screens.explore.ExploreViewModel
import xyz.ixberix.teletune.ui.screens.library.LibraryViewModel
import xyz.ixberix.teletune.ui.screens.player.PlayerScreen
import xyz.ixberix.teletune.ui.screens.player.PlayerViewModel
import xyz.ixberix.teletune.ui.screens.playlists.CreatePlaylistDialog
import xyz.ixberix.teletune.ui.screens.playlists.PlaylistsViewModel
import xyz.ixberix.teletune.ui.screens.settings.SettingsViewModel
import xyz.ixberix.teletune.util.NetworkConnectivityMonitorHolder

/**
 * Label and icon of each bottom tab. A tab's index in this list is the value held in tab and
 * passed to TeleTuneTabRouter, so reordering the entries changes which screen each index opens.
 */
private val TABS = listOf(
    "Libreria" to Icons.Filled.LibraryMusic,
    "Playlist" to Icons.AutoMirrored.Filled.QueueMusic,
    "Esplora" to Icons.Filled.Explore,
    "Impostazioni" to Icons.Filled.Settings,
)

/**
 * The app's body: the sign-in screen until Telegram is ready, then the four tabs with the mini
 * player, the full player and the shared playlist picker. Dark mode and dynamic colour are
 * MainActivity's states, written back to its prefs.
 */
@Composable
fun MainContent(
    activity: MainActivity,
    darkModeState: MutableState<Boolean>,
    sharedPreferences: SharedPreferences,
    dynamicColorState: MutableState<Boolean>,
) {
    // Holders and repositories get the application context; only TeleTuneTabRouter receives the
    // activity itself.
    val context = activity.applicationContext
    // remember keeps the same engine across recompositions, so the holder is asked only on the
    // first composition.
    val engine = remember { TdLibEngineHolder.getOrCreate(context) }
    val authState by engine.state.collectAsState()
    // Until the engine reports Ready, only the auth screen is composed. The early return skips
    // everything below, so none of the services or view models are created before sign-in.
    if (authState != TdLibEngine.AuthState.Ready) {
        AuthScreen(viewModel(factory = AuthViewModel.Factory(engine)))
        return
    }

    // The player belongs to MainActivity, so the view models, the mini player and the full player
    // all drive the same instance.
    val audioPlayer = activity.audioPlayer
    val downloadCoordinator = remember { TrackDownloadCoordinatorHolder.getOrCreate(context) }
    // The library is taken from the download coordinator, so every view model gets the same
    // library object that the coordinator writes to.
    val library = downloadCoordinator.library
    val providerSettingsManager = remember { ProviderSettingsManager.get(context) }
    // Built once per composition from the process's single database, using its local-folder and
    // track DAOs.
    val localMusicRepository = remember {
        val database = DatabaseProvider.get(context)
        LocalMusicRepositoryImpl(context, database.localFolders(), database.tracks(), PrivateArtworkStore(context))
    }
    // viewModel() uses each factory only when no instance exists yet in the current
    // ViewModelStoreOwner; later recompositions get the existing view model back.
    val libraryViewModel: LibraryViewModel = viewModel(factory = LibraryViewModel.Factory(library, audioPlayer))
    val playlistsViewModel: PlaylistsViewModel =
        viewModel(factory = PlaylistsViewModel.Factory(library, audioPlayer, downloadCoordinator))
    val exploreViewModel: ExploreViewModel = viewModel(
        factory = ExploreViewModel.Factory(engine, library, audioPlayer, downloadCoordinator, localMusicRepository, providerSettingsManager)
    )
    val settingsViewModel: SettingsViewModel =
        viewModel(factory = SettingsViewModel.Factory(engine, library, localMusicRepository, providerSettingsManager))
    val playerViewModel: PlayerViewModel = viewModel(factory = PlayerViewModel.Factory(audioPlayer))

    // rememberSaveable keeps the tab across configuration changes; 0 selects the first entry of
    // TABS.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var showPlayer by rememberSaveable { mutableStateOf(false) }
    // Unlike tab and showPlayer, these two use remember, so an open create dialog or playlist
    // picker closes on a configuration change.
    var showCreatePlaylist by remember { mutableStateOf(false) }
    var trackForPlaylist by remember { mutableStateOf<Track?>(null) }
    // Computed once, on first composition, from the stored prefs and the build's version code.
    var showWhatsNew by remember { mutableStateOf(resolveWhatsNewOnLaunch(sharedPreferences, BuildConfig.VERSION_CODE)) }
    // While offline, the tab router is told to show local content only.
    val isOnline by remember { NetworkConnectivityMonitorHolder.getOrCreate(context) }.isOnline.collectAsState()
    val currentTrack by audioPlayer.currentTrack.collectAsState()
    val isPlaying by audioPlayer.isPlaying.collectAsState()
    val loadingTrack by audioPlayer.loadingTrack.collectAsState()

    // The selected tab index drives the top bar; the sync header is off, with a null state and a
    // refresh that does nothing.
    Scaffold(
        topBar = { TeleTuneTopBar(selectedTab = tab, syncHeaderState = null, onRefreshSync = {}, onCreatePlaylist = { showCreatePlaylist = true }) },
        bottomBar = {
            Column {
                // With no current track the state is null. The loading flag is true while
                // loadingTrack is non-null.
                ModernMiniPlayer(
                    state = currentTrack?.let {
                        // A track with no artist is shown as Artista sconosciuto.
                        MiniPlayerUiState(it.title, it.artist ?: "Artista sconosciuto", it.artworkUrl, isPlaying, loadingTrack != null)
                    },
                    onOpenFullPlayer = { showPlayer = true },
                    onPrevious = audioPlayer::previous,
                    onPlayPause = audioPlayer::togglePlayPause,
                    onNext = audioPlayer::next,
                )
                NavigationBar {
                    // Each pair is destructured into label and icon; tapping an item sets tab to
                    // that index.
                    TABS.forEachIndexed { index, (label, icon) ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        TeleTuneTabRouter(
            tab = tab,
            paddingValues = padding,
            context = activity,
            engine = engine,
            library = library,
            localOnly = !isOnline,
            darkMode = darkModeState.value,
            onDarkModeChange = {
                darkModeState.value = it
                sharedPreferences.edit().putBoolean("dark_mode_enabled", it).apply()
            },
            dynamicColor = dynamicColorState.value,
            onDynamicColorChange = {
                dynamicColorState.value = it
                sharedPreferences.edit().putBoolean("dynamic_color", it).apply()
            },
            libraryViewModel = libraryViewModel,
            exploreViewModel = exploreViewModel,
            playlistsViewModel = playlistsViewModel,
            settingsViewModel = settingsViewModel,
            onAddToPlaylist = { trackForPlaylist = it },
        )
    }

    // Composed after the Scaffold, so the full player covers the tabs and bars; dismissing only
    // clears the flag.
    if (showPlayer) PlayerScreen(playerViewModel, audioPlayer, onDismiss = { showPlayer = false })
    if (showCreatePlaylist) {
        // The dialog closes first, then the view model creates the playlist with the chosen name
        // and colour.
        CreatePlaylistDialog(
            onDismissRequest = { showCreatePlaylist = false },
            onCreateRequest = { name, colorHex ->
                showCreatePlaylist = false
                playlistsViewModel.onCreatePlaylist(name, colorHex)
            },
        )
    }
    // The picker stays open while a track is pending. Picking adds that track to the chosen
    // playlist and clears it; dismissing just clears it.
    trackForPlaylist?.let { track ->
        PlaylistPicker(playlistsViewModel, onPick = { playlistId ->
            playlistsViewModel.onAddTrackToPlaylist(track, playlistId)
            trackForPlaylist = null
        }, onDismiss = { trackForPlaylist = null })
    }
    // On dismissal the current version code is marked as seen before the dialog is hidden.
    if (showWhatsNew) {
        WhatsNewDialog(BuildConfig.VERSION_NAME, onDismiss = {
            markWhatsNewSeen(sharedPreferences, BuildConfig.VERSION_CODE)
            showWhatsNew = false
        })
    }
}

/** The playlists to add a track to. */
@Composable
private fun PlaylistPicker(playlistsViewModel: PlaylistsViewModel, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // Collected here so the list updates if playlists change while the picker is open.
    val state by playlistsViewModel.uiState.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Aggiungi a playlist") },
        text = {
            if (state.playlists.isEmpty()) {
                // Empty state: the picker has no way to create a playlist itself.
                Text("Nessuna playlist: creane una nella scheda Playlist.")
            } else {
                LazyColumn {
                    // Keyed by playlist id so rows keep their identity when the list changes;
                    // tapping a row reports that id through onPick.
                    items(state.playlists, key = { it.id }) { playlist ->
                        Text(playlist.name, modifier = Modifier.fillMaxWidth().clickable { onPick(playlist.id) }.padding(vertical = 12.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Annulla") } },
    )
}

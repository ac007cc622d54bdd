/*
 * Answers a Media3 library browser, such as Android Auto, with a fixed root, three category nodes,
 * playlist nodes and track items, and turns requested media ids into playable items. Requests for
 * the root and the categories are answered at once from lazily built items. Anything that needs
 * RoomMusicLibrary runs in a coroutine on the IO scope and completes a SettableFuture that has
 * already been returned to the session. onAddMediaItems expands category and playlist ids into
 * their tracks and looks up single ids as tracks. onSetMediaItems runs it on two halves of the
 * list so that the start index still points at the requested item. Library failures become an
 * error result or the unchanged input rather than an exception.
 */
package xyz.ixberix.teletune.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.data.RoomMusicLibrary

/**
 * [MediaLibraryService.MediaLibrarySession.Callback] — fornisce il browse tree Android Auto.
 */
class TeleTuneMediaLibraryCallback(
    private val context: Context,
    private val playerProvider: () -> AudioPlayer?,
    private val library: RoomMusicLibrary
) : MediaLibraryService.MediaLibrarySession.Callback {

    /**
     * Coroutines launched here run library queries on the IO dispatcher, so the caller gets its
     * future back at once and the future is completed later from an IO thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // =========================================================================
    //  Browse Tree Android Auto
    // =========================================================================

    private val rootItem: MediaItem by lazy {
        // Built on first access and then reused.
        MediaItem.Builder()
            .setMediaId(MediaLibraryNodes.ROOT_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("TeleTune")
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build()
            )
            .build()
    }

    /**
     * Category nodes are browsable but not playable; their media ids are the keys matched in
     * onGetChildren and onGetItem.
     */
    private val offlineCategoryItem: MediaItem by lazy {
        MediaItem.Builder()
            .setMediaId(MediaLibraryNodes.CATEGORY_OFFLINE_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Libreria Offline")
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build()
            )
            .build()
    }

    /**
     * Its children are the playlists themselves, not tracks, and onAddMediaItems has no branch for
     * this id, so there it falls through to the track lookup.
     */
    private val playlistsCategoryItem: MediaItem by lazy {
        MediaItem.Builder()
            .setMediaId(MediaLibraryNodes.CATEGORY_PLAYLISTS_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Playlist")
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build()
            )
            .build()
    }

    /**
     * Its children are capped by the limit of 50 passed to getRecentTracks, both when browsing and
     * when queued through onAddMediaItems.
     */
    private val recentCategoryItem: MediaItem by lazy {
        MediaItem.Builder()
            .setMediaId(MediaLibraryNodes.CATEGORY_RECENT_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Recenti")
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build()
            )
            .build()
    }

    override fun onGetLibraryRoot(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        params: MediaLibraryService.LibraryParams?
    ): ListenableFuture<LibraryResult<MediaItem>> {
        // The same cached root item is returned every time, and the browser's params are echoed
        // back in the result.
        return Futures.immediateFuture(LibraryResult.ofItem(rootItem, params))
    }

    override fun onGetChildren(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        // Branches that need the library return this future unset and complete it from a
        // coroutine; the other branches set it before returning.
        val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()

        // Exact category ids are tested before the playlist-id parse, so they take precedence if
        // both could match.
        when {
            // Radice → mostra le categorie
            parentId == MediaLibraryNodes.ROOT_ID -> {
                // The three categories are paged like any other list: with pageSize 2, page 0
                // gives offline and playlists, page 1 gives recent and page 2 is empty. page drops
                // page*pageSize items, computed as a Long and clamped to the list size, then takes
                // pageSize, so a negative page or pageSize makes drop or take throw.
                future.set(
                    LibraryResult.ofItemList(
                        ImmutableList.copyOf(listOf(offlineCategoryItem, playlistsCategoryItem, recentCategoryItem).page(page, pageSize)),
                        params
                    )
                )
            }
            // Categoria Playlist → mostra le playlist
            parentId == MediaLibraryNodes.CATEGORY_PLAYLISTS_ID -> {
                scope.launch {
                    try {
                        val playlists = library.getPlaylists()
                        // All playlists are loaded and then paged in memory; each playlist node is
                        // both browsable, showing its tracks, and playable.
                        val items = playlists.page(page, pageSize).map { entity ->
                            MediaItem.Builder()
                                .setMediaId(MediaLibraryNodes.buildPlaylistNodeId(entity.id))
                                .setMediaMetadata(
                                    MediaMetadata.Builder()
                                        .setTitle(entity.name)
                                        .setIsBrowsable(true)
                                        .setIsPlayable(true)
                                        .build()
                                )
                                .build()
                        }
                        future.set(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
                    } catch (_: Exception) {
                        // Any thrown query becomes an error result, so a failure still completes
                        // the future instead of leaving the browser waiting.
                        future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
                    }
                }
            }
            // Categoria Recenti → le tracce recenti (al massimo 50)
            parentId == MediaLibraryNodes.CATEGORY_RECENT_ID -> {
                scope.launch {
                    try {
                        // At most 50 tracks are fetched before paging, so if 50 come back with
                        // pageSize 20, page 2 holds tracks 41 to 50 and page 3 is empty.
                        val tracks = library.getRecentTracks(50)
                        val items = tracks.page(page, pageSize).map { it.toMediaItem() }
                        future.set(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
                    } catch (_: Exception) {
                        future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
                    }
                }
            }
            // Categoria Offline → tutte le tracce offline
            parentId == MediaLibraryNodes.CATEGORY_OFFLINE_ID -> {
                scope.launch {
                    try {
                        // Every offline track is loaded first and then paged in memory.
                        val tracks = library.getOfflineTracks()
                        val items = tracks.page(page, pageSize).map { it.toMediaItem() }
                        future.set(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
                    } catch (_: Exception) {
                        future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
                    }
                }
            }
            // Playlist → mostra le tracce della playlist
            MediaLibraryNodes.extractPlaylistId(parentId) != null -> {
                // The id is parsed a second time here; the !! relies on this call returning the
                // same non-null value it just returned in the branch guard.
                val playlistId = MediaLibraryNodes.extractPlaylistId(parentId)!!
                scope.launch {
                    try {
                        val tracks = library.getPlaylistTracks(playlistId)
                        val items = tracks.page(page, pageSize).map { it.toMediaItem() }
                        future.set(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
                    } catch (_: Exception) {
                        future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
                    }
                }
            }
            else -> {
                // An unrecognised parent gets an empty list rather than an error.
                future.set(LibraryResult.ofItemList(ImmutableList.of(), params))
            }
        }

        return future
    }

    override fun onGetItem(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        mediaId: String
    ): ListenableFuture<LibraryResult<MediaItem>> {
        val future = SettableFuture.create<LibraryResult<MediaItem>>()

        when {
            // Fixed nodes are answered immediately and with null params.
            mediaId == MediaLibraryNodes.ROOT_ID -> {
                future.set(LibraryResult.ofItem(rootItem, null))
            }
            mediaId == MediaLibraryNodes.CATEGORY_OFFLINE_ID -> {
                future.set(LibraryResult.ofItem(offlineCategoryItem, null))
            }
            mediaId == MediaLibraryNodes.CATEGORY_RECENT_ID -> {
                future.set(LibraryResult.ofItem(recentCategoryItem, null))
            }
            mediaId == MediaLibraryNodes.CATEGORY_PLAYLISTS_ID -> {
                future.set(LibraryResult.ofItem(playlistsCategoryItem, null))
            }
            else -> {
                // When extractTrackId returns null, the whole mediaId is used as the track id.
                val trackId = MediaLibraryNodes.extractTrackId(mediaId) ?: mediaId
                scope.launch {
                    try {
                        val track = library.getTrack(trackId)
                        if (track != null) {
                            future.set(LibraryResult.ofItem(track.toMediaItem(), null))
                        } else {
                            // A lookup that completes but finds no track is reported as a bad
                            // value, separate from the unknown error used when the query throws.
                            future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
                        }
                    } catch (_: Exception) {
                        future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
                    }
                }
            }
        }

        return future
    }

    // =========================================================================
    //  Gestione Media Items
    // =========================================================================

    override fun onAddMediaItems(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>
    ): ListenableFuture<MutableList<MediaItem>> {
        val future = SettableFuture.create<MutableList<MediaItem>>()
        
        scope.launch {
            try {
                // Espande categorie e playlist nelle relative tracce; risolve le singole tracce dalla libreria
                val expandedItems = mutableListOf<MediaItem>()
                // Items are expanded in input order, so [offline node with 3 tracks, one track id]
                // yields those 3 tracks followed by the resolved track.
                for (item in mediaItems) {
                    val mediaId = item.mediaId
                    when {
                        mediaId == MediaLibraryNodes.CATEGORY_OFFLINE_ID -> {
                            val tracks = library.getOfflineTracks()
                            expandedItems.addAll(tracks.map { it.toMediaItem() })
                        }
                        mediaId == MediaLibraryNodes.CATEGORY_RECENT_ID -> {
                            val tracks = library.getRecentTracks(50)
                            expandedItems.addAll(tracks.map { it.toMediaItem() })
                        }
                        // A playlist id queues every track of that playlist, not the playlist node
                        // itself.
                        MediaLibraryNodes.extractPlaylistId(mediaId) != null -> {
                            val pid = MediaLibraryNodes.extractPlaylistId(mediaId)!!
                            val tracks = library.getPlaylistTracks(pid)
                            expandedItems.addAll(tracks.map { it.toMediaItem() })
                        }
                        else -> {
                            // Every id not matched above, including the root and
                            // playlists-category ids, is tried as a track; items that resolve to
                            // nothing are queued as they came in.
                            val trackId = MediaLibraryNodes.extractTrackId(mediaId) ?: mediaId
                            val track = library.getTrack(trackId)
                            if (track != null) {
                                expandedItems.add(track.toMediaItem())
                            } else {
                                expandedItems.add(item)
                            }
                        }
                    }
                }
                future.set(expandedItems)
            } catch (_: Exception) {
                // A failure partway through throws away whatever was already expanded and hands
                // back the original list unchanged.
                future.set(mediaItems)
            }
        }

        // Returned before expansion finishes; the session gets the list only when the coroutine
        // sets it.
        return future
    }

    override fun onSetMediaItems(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
        
        scope.launch {
            try {
                // Reuses the expansion in onAddMediaItems. get() blocks this IO thread until that
                // separate coroutine sets its future. The items before the start and the rest are
                // expanded apart, so the start index moves past the tracks that the items before
                // it expand into; startPositionMs is passed through unchanged.
                val split = startIndex.coerceIn(0, mediaItems.size)
                // Each inner call catches its own failures and returns its input, so get() returns
                // even when the library throws.
                val before = onAddMediaItems(session, controller, mediaItems.subList(0, split)).get()
                val rest = onAddMediaItems(session, controller, mediaItems.subList(split, mediaItems.size)).get()
                // Example: for [playlist of 5 tracks, track T] with startIndex 1, before holds 5
                // items, so playback starts at index 5, on T. A startIndex of 0 or below is passed
                // through as given.
                val resolvedStart = if (startIndex > 0) before.size else startIndex
                // Concatenating the two parts keeps the expanded items in the order the controller
                // sent them.
                future.set(MediaSession.MediaItemsWithStartPosition(before + rest, resolvedStart, startPositionMs))
            } catch (_: Exception) {
                // If waiting fails, the request falls back to the unexpanded items and the
                // original start index.
                future.set(MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs))
            }
        }

        return future
    }

    /** The [page]-th run of [pageSize] items, as a paging browser asks for them. */
    private fun <T> List<T>.page(page: Int, pageSize: Int): List<T> =
        drop((page.toLong() * pageSize).coerceAtMost(size.toLong()).toInt()).take(pageSize)
}

package xyz.ixberix.teletune.smart

import xyz.ixberix.teletune.data.PlaylistEntity
import xyz.ixberix.teletune.domain.Track

/**
 * Progress states while indexing a channel for playable tracks.
 */
sealed interface ChannelIndexProgress {
    /**
     * Resolving the channel [target].
     */
    data class ResolvingChannel(val target: String) : ChannelIndexProgress

    /**
     * Fetching messages from the specified [chatId].
     */
    data class FetchingMessages(
        val chatId: Long,
        val channelTitle: String,
        val discoveredTracksCount: Int,
        val isFinalBatch: Boolean
    ) : ChannelIndexProgress

    /**
     * Indexing complete: playable tracks and optionally a created playlist.
     */
    data class Completed(
        val chatId: Long,
        val channelTitle: String,
        val tracks: List<Track>,
        val createdPlaylist: PlaylistEntity? = null
    ) : ChannelIndexProgress

    /**
     * Indexing failed.
     */
    data class Error(val message: String, val cause: Throwable? = null) : ChannelIndexProgress
}

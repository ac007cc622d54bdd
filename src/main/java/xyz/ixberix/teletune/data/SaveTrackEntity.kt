package xyz.ixberix.teletune.data

import xyz.ixberix.teletune.domain.Track

/**
 * Transaction body of saveTrack: merges [track] into its stored row, preserving local/offline state.
 */
internal suspend fun RoomMusicLibrary.saveTrackEntity(track: Track): TrackEntity =
    upsertMerged(track.toEntity())

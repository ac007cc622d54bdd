package xyz.ixberix.teletune.player

import kotlinx.coroutines.flow.FlowCollector
import xyz.ixberix.teletune.dlna.dmc.DlnaRendererDevice

// Mutes local playback while a DLNA renderer is selected.
internal class AudioPlayerVolumeCollector(
    private val player: AudioPlayer,
) : FlowCollector<DlnaRendererDevice?> {
    override suspend fun emit(value: DlnaRendererDevice?) {
        // A non-null renderer means playback goes to that device, so the local player is silenced;
        // null restores full volume.
        player.exoPlayer.volume = if (value != null) 0f else 1f
    }
}

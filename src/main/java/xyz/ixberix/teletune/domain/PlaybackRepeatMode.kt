/*
 * Converts the app's repeat modes to and from Media3 Player repeat constants.
 */
package xyz.ixberix.teletune.domain

import androidx.media3.common.Player

enum class PlaybackRepeatMode {
    OFF,
    ALL,
    ONE;

    fun toPlayerRepeatMode(): Int = when (this) {
        OFF -> Player.REPEAT_MODE_OFF
        ALL -> Player.REPEAT_MODE_ALL
        ONE -> Player.REPEAT_MODE_ONE
    }

    companion object {
        /**
         * Any unrecognised player value falls back to OFF, so only the three known constants
         * round-trip exactly.
         */
        fun fromPlayerRepeatMode(mode: Int): PlaybackRepeatMode = when (mode) {
            Player.REPEAT_MODE_ALL -> ALL
            Player.REPEAT_MODE_ONE -> ONE
            else -> OFF
        }
    }
}

package xyz.ixberix.teletune.domain

enum class PlaybackRepeatMode {
    OFF,
    ALL,
    ONE;

    // Player repeat-mode values: 0 = off, 1 = one, 2 = all.
    fun toPlayerRepeatMode(): Int = when (this) {
        OFF -> 0
        ALL -> 2
        ONE -> 1
    }

    companion object {
        /**
         * Any unrecognised player value falls back to OFF instead of failing.
         */
        fun fromPlayerRepeatMode(mode: Int): PlaybackRepeatMode = when (mode) {
            2 -> ALL
            1 -> ONE
            else -> OFF
        }
    }
}

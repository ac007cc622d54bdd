package xyz.ixberix.teletune.smart

/**
 * Snapshot del timer sleep.
 */
data class SleepTimerState(
    val totalSeconds: Long = 0L,
    val remainingSeconds: Long = 0L,
    val isRunning: Boolean = false,
    val isFading: Boolean = false,
    val volumeLevel: Float = 1f,
) {
    /** Frazione completata. Zero se totalSeconds non è positivo. */
    val progress: Float
        get() = if (totalSeconds > 0L) 1f - remainingSeconds.toFloat() / totalSeconds else 0f

    /** Formattazione stringa del tempo rimanente in MM:SS o HH:MM:SS. */
    val formattedRemaining: String
        get() {
            // Zero or negative remaining time shows "00:00" instead of negative fields.
            if (remainingSeconds <= 0L) return "00:00"
            val h = remainingSeconds / 3600L
            val m = (remainingSeconds % 3600L) / 60L
            val s = remainingSeconds % 60L
            // The hour field appears only from one hour up: 3725 seconds gives "01:02:05", 125
            // gives "02:05".
            return if (h > 0L) {
                "%02d:%02d:%02d".format(h, m, s)
            } else {
                "%02d:%02d".format(m, s)
            }
        }
}

/*
 * Fixed sleep timer lengths with labels; for example, 45 minutes gives 2700 totalSeconds.
 */
package xyz.ixberix.teletune.smart

enum class SleepTimerPreset(val minutes: Int, val label: String) {
    MINUTES_15(15, "15m"),
    MINUTES_30(30, "30m"),
    MINUTES_45(45, "45m"),
    MINUTES_60(60, "60m");

    val totalSeconds: Long get() = minutes * 60L
}

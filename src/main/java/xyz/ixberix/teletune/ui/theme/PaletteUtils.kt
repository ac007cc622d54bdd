package xyz.ixberix.teletune.ui.theme

import androidx.compose.ui.graphics.Color

// ===============================================================================
// MEMPHIS DESIGN SYSTEM - PALETTE COLORS & UTILS
// ===============================================================================

val MemphisPaletteColors = listOf(
    "#FFD12A", // Retro Yellow
    "#FF2A6D", // Electric Pink
    "#0F64DC", // Deep Blue
    "#05D5B8", // Vivid Teal / Cyan
    "#8B5CF6", // Deep Violet
    "#FF7700"  // Bright Orange
)

/**
 * Parses a color hex code into a Compose Color safely, defaulting to a safe fallback.
 */
fun parseHexColor(hex: String?, fallback: Color = Color(0xFFFFD12A)): Color {
    // parseColor accepts "#RRGGBB", "#AARRGGBB" or a named colour and throws otherwise, so
    // malformed input returns fallback. The default fallback equals the first Memphis palette
    // entry.
    return try {
        Color(android.graphics.Color.parseColor(hex))
    } catch (e: Exception) {
        fallback
    }
}

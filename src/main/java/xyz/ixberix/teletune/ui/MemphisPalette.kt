/*
 * Describes a color set for the Memphis look and a fixed library of preset palettes, with helpers
 * that turn a palette into Compose gradient brushes. The vertical brush sets the middle stop's
 * alpha to the average of the two ends, so the defaults 0.85 and 0.25 give secondary at 0.55.
 * fromSeed maps a string to one of the presets by hashing it, so a given seed picks the same
 * palette each time.
 */
package xyz.ixberix.teletune.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.absoluteValue

/**
 * A color palette for the Memphis UI aesthetic.
 */
data class MemphisPalette(
    val primary: Color,
    val secondary: Color,
    val tertiary: Color,
    val background: Color,
    val surface: Color,
    val onSurface: Color,
    val onPrimary: Color,
    val accentStripe: List<Color>,
) {
    /** Vertical gradient brush from primary through secondary to background */
    fun toGradientBrush(
        startAlpha: Float = 0.85f,
        endAlpha: Float = 0.25f,
    ): Brush = Brush.verticalGradient(
        colors = listOf(
            primary.copy(alpha = startAlpha),
            secondary.copy(alpha = (startAlpha + endAlpha) / 2f),
            background.copy(alpha = endAlpha),
        )
    )

    /** Horizontal accent gradient across primary, secondary and tertiary */
    fun toHorizontalBrush(): Brush = Brush.horizontalGradient(
        colors = listOf(primary, secondary, tertiary)
    )

    /**
     * The position of each preset in PresetList decides which seeds map to it, so reordering or
     * inserting presets changes the palette that existing seeds resolve to.
     */
    companion object {
        // Default palette — mirrors the fallback constants
        val Default = MemphisPalette(
            primary       = MemphisUiPink,
            secondary     = MemphisUiYellow,
            tertiary      = MemphisUiTeal,
            background    = MemphisUiCream,
            surface       = Color.White,
            onSurface     = MemphisUiBlack,
            onPrimary     = Color.White,
            accentStripe  = DefaultMemphisWaveformColors,
        )

        // ── Curated palette library ────────────────────────────────────────────

        val NeonPop = MemphisPalette(
            primary      = Color(0xFFFF2A6D),
            secondary    = Color(0xFFFFD12A),
            tertiary     = Color(0xFF05D5B8),
            background   = Color(0xFFFFFDF9),
            surface      = Color(0xFFFFFFFF),
            onSurface    = Color(0xFF141414),
            onPrimary    = Color.White,
            accentStripe = listOf(Color(0xFFFF2A6D), Color(0xFFFFD12A), Color(0xFF05D5B8)),
        )

        // Like the other curated presets, accentStripe repeats primary, secondary and tertiary in
        // that order.
        val ElectricBlue = MemphisPalette(
            primary      = Color(0xFF0F64DC),
            secondary    = Color(0xFF05D5B8),
            tertiary     = Color(0xFFFFD12A),
            background   = Color(0xFFF6F8FD),
            surface      = Color(0xFFFFFFFF),
            onSurface    = Color(0xFF141414),
            onPrimary    = Color.White,
            accentStripe = listOf(Color(0xFF0F64DC), Color(0xFF05D5B8), Color(0xFFFFD12A)),
        )

        val SunsetGroove = MemphisPalette(
            primary      = Color(0xFFFF7700),
            secondary    = Color(0xFFFF2A6D),
            tertiary     = Color(0xFF8B5CF6),
            background   = Color(0xFFFFF9F5),
            surface      = Color(0xFFFFFFFF),
            onSurface    = Color(0xFF141414),
            onPrimary    = Color.White,
            accentStripe = listOf(Color(0xFFFF7700), Color(0xFFFF2A6D), Color(0xFF8B5CF6)),
        )

        val CyberLilac = MemphisPalette(
            primary      = Color(0xFF8B5CF6),
            secondary    = Color(0xFF05D5B8),
            tertiary     = Color(0xFFFF2A6D),
            background   = Color(0xFFFAF7FF),
            surface      = Color(0xFFFFFFFF),
            onSurface    = Color(0xFF141414),
            onPrimary    = Color.White,
            accentStripe = listOf(Color(0xFF8B5CF6), Color(0xFF05D5B8), Color(0xFFFF2A6D)),
        )

        // All available presets (default is index 0)
        val PresetList: List<MemphisPalette> = listOf(
            Default, NeonPop, ElectricBlue, SunsetGroove, CyberLilac
        )

        /**
         * Returns a palette chosen by hashing the given seed string.
         * When seed is null or blank, returns [Default].
         */
        fun fromSeed(seed: String?): MemphisPalette {
            // Null, empty and whitespace-only seeds all skip hashing and return Default.
            if (seed.isNullOrBlank()) return Default
            // String.hashCode is deterministic, so the same seed always lands on the same preset.
            // For example, a hash of 7 gives 7 % 5 = 2, which is ElectricBlue.
            val index = seed.hashCode().absoluteValue % PresetList.size
            return PresetList[index]
        }
    }
}

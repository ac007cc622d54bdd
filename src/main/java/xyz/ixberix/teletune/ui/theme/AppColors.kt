/*
 * Holds one immutable set of theme values (colours, border widths and corner shapes) for Compose
 * UI code to read; as a data class it gets value equality and copy(), so variants are made by
 * overriding single fields. Only six fields have no default and must be passed.
 */
package xyz.ixberix.teletune.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Role fields near the end default to earlier parameters, resolved once at construction: passing
 * blue alone also sets accentPrimary, but copy(blue = x) keeps the old accentPrimary, since copy
 * passes every current value.
 */
data class AppColors(
    val isDark: Boolean,

    // Backgrounds
    val background: Color,
    val cardBackground: Color,
    val cardBorder: Color = Color.Transparent,

    // Geometry
    val borderWidth: Dp = 0.dp,
    val cardShape: Shape = RoundedCornerShape(20.dp),
    val buttonShape: Shape = RoundedCornerShape(24.dp),
    val chipShape: Shape = RoundedCornerShape(12.dp),

    // Text
    val textPrimary: Color,
    val textSecondary: Color,

    // Surface
    val surfaceVariant: Color,

    // Accents
    val yellow: Color = Color(0xFFEFB8C8),
    val pink: Color = Color(0xFFF2B8B5),
    val blue: Color = Color(0xFFD0BCFF),
    val teal: Color = Color(0xFF4FD8EB),
    val orange: Color = Color(0xFFFFB77C),
    // Defaults to the same value as `blue`.
    val purple: Color = Color(0xFFD0BCFF),

    // Glassmorphic flag
    val isGlassmorphic: Boolean = false,

    // Roles that getAppColors derives from the colour scheme
    val cardBorderColor: Color = Color.Transparent,
    val cardBorderWidth: Dp = 0.dp,
    val cardShadow: Shape = RoundedCornerShape(20.dp),
    val cardRadius: Shape = RoundedCornerShape(24.dp),
    val chipRadius: Shape = RoundedCornerShape(12.dp),
    val surfaceElevated: Color = surfaceVariant,
    val accentPrimary: Color = blue,
    val accentDanger: Color = pink,
    val accentPurpleHeavy: Color = purple,
    val accentTealNeon: Color = teal,
    val accentYellow: Color = yellow,
    val memphisShadow: Color = Color.Black,
)

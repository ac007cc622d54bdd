package xyz.ixberix.teletune.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Only isDark, background, cardBackground, the two text colours and surfaceVariant must be passed.
 * Borders default to transparent at 0.dp, so cards show none until cardBorder and borderWidth are
 * both set.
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
)

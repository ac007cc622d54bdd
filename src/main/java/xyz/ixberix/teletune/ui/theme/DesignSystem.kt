/*
 * Defines fixed light and dark palettes, assembles them into Material 3 color schemes, and maps a
 * scheme onto the app's AppColors bundle, which LocalAppColors hands down the composition tree.
 * getColorScheme chooses between system dynamic colors and the fixed schemes. getAppColors then
 * turns whichever scheme it receives into app roles such as card background, text and accents.
 * Passing the scheme from getColorScheme on to getAppColors keeps AppColors in step with the
 * active theme. When no scheme is passed, getAppColors falls back to the fixed schemes.
 * LocalAppColors defaults to the light fixed colors wherever no value is provided.
 */
package xyz.ixberix.teletune.ui.theme

import android.content.Context
import android.os.Build
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ===============================================================================
// MATERIAL 3 EXPRESSIVE COLOR PALETTES
// ===============================================================================

// --- Light M3E Palette ---
val MdPrimaryLight = Color(0xFF6750A4)
/**
 * Each role comes as a fill plus an on-color for the text and icons drawn on that fill, so a pair
 * must be changed together to keep contrast.
 */
val MdOnPrimaryLight = Color(0xFFFFFFFF)
val MdPrimaryContainerLight = Color(0xFFEADDFF)
val MdOnPrimaryContainerLight = Color(0xFF21005D)

val MdSecondaryLight = Color(0xFF625B71)
val MdOnSecondaryLight = Color(0xFFFFFFFF)
val MdSecondaryContainerLight = Color(0xFFE8DEF8)
val MdOnSecondaryContainerLight = Color(0xFF1D192B)

val MdTertiaryLight = Color(0xFF7D5260)
val MdOnTertiaryLight = Color(0xFFFFFFFF)
val MdTertiaryContainerLight = Color(0xFFFFD8E4)
val MdOnTertiaryContainerLight = Color(0xFF31111D)

val MdBackgroundLight = Color(0xFFFEF7FF)
val MdOnBackgroundLight = Color(0xFF1D1B20)
val MdSurfaceLight = Color(0xFFFEF7FF)
val MdOnSurfaceLight = Color(0xFF1D1B20)
val MdSurfaceVariantLight = Color(0xFFE7E0EC)
val MdOnSurfaceVariantLight = Color(0xFF49454F)

/**
 * The five surface-container tones run from lowest to highest; getAppColors reads surfaceContainer
 * for cards and surfaceContainerHigh for elevated surfaces.
 */
val MdSurfaceContainerLowestLight = Color(0xFFFFFFFF)
val MdSurfaceContainerLowLight = Color(0xFFF7F2FA)
val MdSurfaceContainerLight = Color(0xFFF3EDF7)
val MdSurfaceContainerHighLight = Color(0xFFECE6F0)
val MdSurfaceContainerHighestLight = Color(0xFFE6E0E9)

val MdOutlineLight = Color(0xFF79747E)
val MdOutlineVariantLight = Color(0xFFCAC4D0)

// --- Dark M3E Palette ---
val MdPrimaryDark = Color(0xFFD0BCFF)
/**
 * The dark palette mirrors the light one role for role, so a role added to one scheme needs a
 * counterpart here.
 */
val MdOnPrimaryDark = Color(0xFF381E72)
val MdPrimaryContainerDark = Color(0xFF4F378B)
val MdOnPrimaryContainerDark = Color(0xFFEADDFF)

val MdSecondaryDark = Color(0xFFCCC2DC)
val MdOnSecondaryDark = Color(0xFF332D41)
val MdSecondaryContainerDark = Color(0xFF4A4458)
val MdOnSecondaryContainerDark = Color(0xFFE8DEF8)

val MdTertiaryDark = Color(0xFFEFB8C8)
val MdOnTertiaryDark = Color(0xFF492532)
val MdTertiaryContainerDark = Color(0xFF633B48)
val MdOnTertiaryContainerDark = Color(0xFFFFD8E4)

val MdBackgroundDark = Color(0xFF141218)
val MdOnBackgroundDark = Color(0xFFE6E0E9)
val MdSurfaceDark = Color(0xFF141218)
val MdOnSurfaceDark = Color(0xFFE6E0E9)
val MdSurfaceVariantDark = Color(0xFF49454F)
val MdOnSurfaceVariantDark = Color(0xFFCAC4D0)

val MdSurfaceContainerLowestDark = Color(0xFF0F0D13)
val MdSurfaceContainerLowDark = Color(0xFF1D1B20)
val MdSurfaceContainerDark = Color(0xFF211F26)
val MdSurfaceContainerHighDark = Color(0xFF2B2930)
val MdSurfaceContainerHighestDark = Color(0xFF36343B)

val MdOutlineDark = Color(0xFF938F99)
val MdOutlineVariantDark = Color(0xFF49454F)

// --- Functional Accents ---
val MdTealAccentLight = Color(0xFF006874)
/**
 * Accent pairs are not part of any ColorScheme; getAppColors picks them by isDark alone, so they
 * stay the same even when a dynamic scheme is active.
 */
val MdTealAccentDark = Color(0xFF4FD8EB)

val MdAmberAccentLight = Color(0xFF8B5000)
val MdAmberAccentDark = Color(0xFFFFB77C)

val MdGreenAccentLight = Color(0xFF2E6C38)
val MdGreenAccentDark = Color(0xFF97D79C)

val MdRoseAccentLight = Color(0xFFB3261E)
val MdRoseAccentDark = Color(0xFFF2B8B5)

// --- Standard ColorSchemes ---
val ExpressiveLightColorScheme = lightColorScheme(
    primary = MdPrimaryLight,
    onPrimary = MdOnPrimaryLight,
    primaryContainer = MdPrimaryContainerLight,
    onPrimaryContainer = MdOnPrimaryContainerLight,
    secondary = MdSecondaryLight,
    onSecondary = MdOnSecondaryLight,
    secondaryContainer = MdSecondaryContainerLight,
    onSecondaryContainer = MdOnSecondaryContainerLight,
    tertiary = MdTertiaryLight,
    onTertiary = MdOnTertiaryLight,
    tertiaryContainer = MdTertiaryContainerLight,
    onTertiaryContainer = MdOnTertiaryContainerLight,
    background = MdBackgroundLight,
    onBackground = MdOnBackgroundLight,
    surface = MdSurfaceLight,
    onSurface = MdOnSurfaceLight,
    surfaceVariant = MdSurfaceVariantLight,
    onSurfaceVariant = MdOnSurfaceVariantLight,
    outline = MdOutlineLight,
    outlineVariant = MdOutlineVariantLight,
    surfaceContainerLowest = MdSurfaceContainerLowestLight,
    surfaceContainerLow = MdSurfaceContainerLowLight,
    surfaceContainer = MdSurfaceContainerLight,
    surfaceContainerHigh = MdSurfaceContainerHighLight,
    surfaceContainerHighest = MdSurfaceContainerHighestLight,
)

/**
 * Roles not passed here, such as error, keep darkColorScheme's library defaults, and getAppColors
 * reads accentDanger from that default error role.
 */
val ExpressiveDarkColorScheme = darkColorScheme(
    primary = MdPrimaryDark,
    onPrimary = MdOnPrimaryDark,
    primaryContainer = MdPrimaryContainerDark,
    onPrimaryContainer = MdOnPrimaryContainerDark,
    secondary = MdSecondaryDark,
    onSecondary = MdOnSecondaryDark,
    secondaryContainer = MdSecondaryContainerDark,
    onSecondaryContainer = MdOnSecondaryContainerDark,
    tertiary = MdTertiaryDark,
    onTertiary = MdOnTertiaryDark,
    tertiaryContainer = MdTertiaryContainerDark,
    onTertiaryContainer = MdOnTertiaryContainerDark,
    background = MdBackgroundDark,
    onBackground = MdOnBackgroundDark,
    surface = MdSurfaceDark,
    onSurface = MdOnSurfaceDark,
    surfaceVariant = MdSurfaceVariantDark,
    onSurfaceVariant = MdOnSurfaceVariantDark,
    outline = MdOutlineDark,
    outlineVariant = MdOutlineVariantDark,
    surfaceContainerLowest = MdSurfaceContainerLowestDark,
    surfaceContainerLow = MdSurfaceContainerLowDark,
    surfaceContainer = MdSurfaceContainerDark,
    surfaceContainerHigh = MdSurfaceContainerHighDark,
    surfaceContainerHighest = MdSurfaceContainerHighestDark,
)

// ===============================================================================
// APP COLORS & CUSTOM COMPOSITION LOCAL
// ===============================================================================

val LocalAppColors = compositionLocalOf { getAppColors(isDark = false) }

/**
 * Maps Material roles onto AppColors. isDark is never derived from the scheme, so a dark scheme
 * passed with isDark = false yields dark role colors but light accents and a false isDark flag.
 */
fun getAppColors(
    isDark: Boolean,
    colorScheme: ColorScheme? = null
): AppColors {
    // For example, getAppColors(isDark = true) with no scheme reads every role from
    // ExpressiveDarkColorScheme, while passing a dynamic scheme replaces all scheme-based roles
    // but not the accent pairs.
    val scheme = colorScheme ?: if (isDark) ExpressiveDarkColorScheme else ExpressiveLightColorScheme
    // Colors come from the scheme, except accentTealNeon and accentYellow, which use the fixed
    // accent pairs. Shapes and the border width are constant for every scheme.
    return AppColors(
        isDark = isDark,
        background = scheme.background,
        cardBackground = scheme.surfaceContainer,
        cardBorderColor = scheme.outlineVariant.copy(alpha = 0.35f),
        cardBorderWidth = 0.dp, // Harmonious borderless M3E
        cardShadow = RoundedCornerShape(20.dp),
        cardRadius = RoundedCornerShape(24.dp), // Round M3E container
        chipRadius = RoundedCornerShape(12.dp),
        textPrimary = scheme.onSurface,
        textSecondary = scheme.onSurfaceVariant,
        surfaceVariant = scheme.surfaceVariant,
        surfaceElevated = scheme.surfaceContainerHigh,
        accentPrimary = scheme.tertiary,
        accentDanger = scheme.error,
        accentPurpleHeavy = scheme.primary,
        accentTealNeon = if (isDark) MdTealAccentDark else MdTealAccentLight,
        accentYellow = if (isDark) MdAmberAccentDark else MdAmberAccentLight,
        memphisShadow = scheme.primary,
    )
}

/**
 * Returns the scheme for the app theme. dynamicColor defaults to true, so callers get system
 * colors whenever the platform supports them, unless they opt out.
 */
fun getColorScheme(
    context: Context,
    isDark: Boolean,
    dynamicColor: Boolean = true
): ColorScheme {
    // Build.VERSION_CODES.S is API 31; below it the dynamicColor flag has no effect and the fixed
    // schemes are used.
    return if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The dynamic schemes are built from the system colors reachable through context, so the
        // result can change when the user changes those system colors.
        if (isDark) dynamicDarkColorScheme(context)
        else dynamicLightColorScheme(context)
    } else {
        // This branch runs when dynamic color is off or unsupported, and it returns the same fixed
        // schemes that getAppColors falls back to.
        if (isDark) ExpressiveDarkColorScheme else ExpressiveLightColorScheme
    }
}

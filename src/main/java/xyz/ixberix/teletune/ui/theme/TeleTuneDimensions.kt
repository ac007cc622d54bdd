package xyz.ixberix.teletune.ui.theme

import androidx.compose.ui.unit.dp

// ===============================================================================
// M3 EXPRESSIVE LAYOUT CONSTANTS
// ===============================================================================

object TeleTuneDimensions {
    // Screen margin
    val ScreenHorizontalMargin = 16.dp

    // Card internal padding
    val CardInternalPadding = 16.dp

    // Track list spacing
    val TrackRowVerticalSpacing = 8.dp
    /**
     * 72 dp leaves 12 dp above and below the 48 dp artwork.
     */
    val TrackRowMinHeight = 72.dp

    // Minimum tap targets
    val MinimumTouchTarget = 48.dp

    // Track artwork size
    val ArtworkSize = 48.dp

    // Border radius scale
    val ArtworkCornerRadius = 12.dp
    /**
     * getAppColors sets its own 24 dp cardRadius, so changing this value does not change
     * AppColors.cardRadius.
     */
    val CardCornerRadius = 20.dp
    val ButtonCornerRadius = 24.dp
    val ChipCornerRadius = 12.dp
}

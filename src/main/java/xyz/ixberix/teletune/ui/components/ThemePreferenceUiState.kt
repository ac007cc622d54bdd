/*
 * Bundles the chosen theme mode with whether dynamic color is on and whether it is supported.
 */
package xyz.ixberix.teletune.ui.components

data class ThemePreferenceUiState(
    val themeMode: AppThemeMode,
    val isDynamicColorEnabled: Boolean,
    val isDynamicColorSupported: Boolean
)

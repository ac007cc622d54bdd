/*
 * Hosts the Compose UI and themes it from two saved preferences, dark mode and dynamic color.
 * After the audio player is obtained from AudioPlayerHolder, the two toggle states drive the color
 * scheme and app colors. The system bars are repainted after each composition, and the toggles and
 * preferences are handed to MainContent inside MaterialTheme and LocalAppColors.
 */
package xyz.ixberix.teletune

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import xyz.ixberix.teletune.player.AudioPlayer
import xyz.ixberix.teletune.player.AudioPlayerHolder
import xyz.ixberix.teletune.ui.theme.LocalAppColors
import xyz.ixberix.teletune.ui.theme.getAppColors
import xyz.ixberix.teletune.ui.theme.getColorScheme

class MainActivity : ComponentActivity() {
    internal lateinit var audioPlayer: AudioPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audioPlayer = AudioPlayerHolder.getOrCreate(this)

        setContent {
            val context = LocalContext.current

            // Preferenze
            val sharedPreferences =
                remember { context.getSharedPreferences("teletune_auth", MODE_PRIVATE) }

            // Stato dark mode
            val darkModeState = rememberSaveable {
                // The stored flag only seeds the state; rememberSaveable then keeps the current
                // value across recreation such as rotation, defaulting to light when nothing is
                // stored.
                mutableStateOf(sharedPreferences.getBoolean("dark_mode_enabled", false))
            }

            // Stato dynamic color
            val dynamicColorState = rememberSaveable {
                // Defaults to true, so dynamic color is on when no preference has been saved.
                mutableStateOf(sharedPreferences.getBoolean("dynamic_color", true))
            }

            // Calcola schema colore
            val colorScheme = getColorScheme(
                context,
                darkModeState.value,
                dynamicColorState.value
            )

            // Colori dell'app derivati dallo schema colore
            val appColors = getAppColors(darkModeState.value, colorScheme)

            // Gestione status bar
            val view = LocalView.current
            // Skipped in layout previews, where there is no real activity window to change.
            if (!view.isInEditMode) {
                // Keyed on the state object rather than its value, but the lambda reads
                // darkModeState.value when invoked, so a toggle still takes effect; a new
                // colorScheme rebuilds the lambda.
                val updateSystemBars = remember(context, colorScheme, view, darkModeState) {
                    {
                        val activity = context as? Activity
                        activity?.window?.let { w ->
                            w.statusBarColor = colorScheme.background.toArgb()
                            w.navigationBarColor = colorScheme.surfaceContainer.toArgb()
                            val insetsController = WindowCompat.getInsetsController(w, view)
                            // In light mode the bars get dark icons so they stay readable on the
                            // light background.
                            insetsController.isAppearanceLightStatusBars = !darkModeState.value
                            insetsController.isAppearanceLightNavigationBars = !darkModeState.value
                        }
                    }
                }
                // SideEffect runs after every successful composition, so the bar colors follow
                // each recomposition, for example right after switching to dark mode.
                SideEffect { updateSystemBars() }
            }

            CompositionLocalProvider(LocalAppColors provides appColors) {
                MaterialTheme(colorScheme = colorScheme) {
                    MainContent(this, darkModeState, sharedPreferences, dynamicColorState)
                }
            }
        }
    }
}

package xyz.ixberix.teletune.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable content used by the full player bottom sheet.
 */
object PlayerSheetContent {
  /**
   * Each lambda is a val of this object, so it is created once and every caller gets the same
   * instance. OptIn is required because BottomSheetDefaults is experimental Material3 API.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  internal val dragHandle: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle()
  }
  /**
   * The Italian description is what accessibility services announce; the icon is 28dp with
   * onSurface tint.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.KeyboardArrowDown,
      contentDescription = "Chiudi",
      modifier = Modifier.size(28.dp),
      tint = MaterialTheme.colorScheme.onSurface,
    )
  }
  /**
   * Uses the muted onSurfaceVariant tint at 22dp, smaller than the other icons here.
   */
  internal val equalizerIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Tune,
      contentDescription = "Equalizzatore",
      modifier = Modifier.size(22.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
  /**
   * Previous and next both use 32dp with onSurface tint; change them together to keep them
   * matching.
   */
  internal val previousIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.SkipPrevious,
      contentDescription = "Precedente",
      modifier = Modifier.size(32.dp),
      tint = MaterialTheme.colorScheme.onSurface,
    )
  }
  internal val nextIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.SkipNext,
      contentDescription = "Successivo",
      modifier = Modifier.size(32.dp),
      tint = MaterialTheme.colorScheme.onSurface,
    )
  }
}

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
object ComposableSingletons {
  /**
   * Each lambda is a val of this object, so it is created once and every caller gets the same
   * instance. OptIn is required because BottomSheetDefaults is experimental Material3 API.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  internal val lambda_1: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle()
  }
  /**
   * The Italian description is what accessibility services announce; the icon is 28dp with
   * onSurface tint.
   */
  internal val lambda_2: @Composable () -> Unit = {
    val DefaultContentDescription = "Chiudi"
    val DefaultImageVector = Icons.Default.KeyboardArrowDown
    val contentColor = MaterialTheme.colorScheme.onSurface
    val iconModifier = Modifier.size(28.dp)
    val description = DefaultContentDescription
    Icon(
      imageVector = DefaultImageVector,
      contentDescription = description,
      modifier = iconModifier,
      tint = contentColor,
    )
  }
  /**
   * Uses the muted onSurfaceVariant tint at 22dp, smaller than the other icons here.
   */
  internal val lambda_3: @Composable () -> Unit = {
    val DefaultContentDescription = "Equalizzatore"
    val DefaultImageVector = Icons.Default.Tune
    val contentColor = MaterialTheme.colorScheme.onSurfaceVariant
    val iconModifier = Modifier.size(22.dp)
    val description = DefaultContentDescription
    Icon(
      imageVector = DefaultImageVector,
      contentDescription = description,
      modifier = iconModifier,
      tint = contentColor,
    )
  }
  /**
   * Previous and next both use 32dp with onSurface tint; change them together to keep them
   * matching.
   */
  internal val lambda_4: @Composable () -> Unit = {
    val DefaultContentDescription = "Precedente"
    val DefaultImageVector = Icons.Default.SkipPrevious
    val contentColor = MaterialTheme.colorScheme.onSurface
    val iconModifier = Modifier.size(32.dp)
    val description = DefaultContentDescription
    Icon(
      imageVector = DefaultImageVector,
      contentDescription = description,
      modifier = iconModifier,
      tint = contentColor,
    )
  }
  internal val lambda_5: @Composable () -> Unit = {
    val DefaultContentDescription = "Successivo"
    val DefaultImageVector = Icons.Default.SkipNext
    val contentColor = MaterialTheme.colorScheme.onSurface
    val iconModifier = Modifier.size(32.dp)
    val description = DefaultContentDescription
    Icon(
      imageVector = DefaultImageVector,
      contentDescription = description,
      modifier = iconModifier,
      tint = contentColor,
    )
  }
}

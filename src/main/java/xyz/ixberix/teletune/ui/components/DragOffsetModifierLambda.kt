package xyz.ixberix.teletune.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/** Offsets the dragged row vertically by the current drag distance. */
internal class DragOffsetModifierLambda(
    private val dragOffsetY: MutableFloatState
) : (Density) -> IntOffset {
    /**
     * Reading the drag state inside the offset lambda defers it to placement, so each drag step
     * moves the row without recomposing it.
     */
    override fun invoke(density: Density): IntOffset = IntOffset(0, dragOffsetY.floatValue.roundToInt())
}

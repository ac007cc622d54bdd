/*
 * Renders one row of a lazy bot-message list as a full-width card with 18 dp rounded corners,
 * picking the message by index from the list given at construction. The card body is drawn by
 * BotMessageCardContent, which gets the message, the engine and the messageToDelete holder, shared
 * by every row built from the same instance.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.domain.BotMessageItem
import xyz.ixberix.teletune.telegram.TdLibEngine

class BotMessageItemContent(
    private val items: List<BotMessageItem>,
    private val messageToDelete: MutableState<BotMessageItem?>,
    private val engine: TdLibEngine,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie inside items; an out-of-range index throws before anything is drawn.
        val item = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors =
                CardDefaults.cardColors(
                    // Outgoing messages get a faded primary tint, incoming ones the plain container
                    containerColor =
                        if (item.isOutgoing) {
                            // An alpha of .4f keeps 40 percent of the primary container colour's
                            // opacity.
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = .4f)
                        } else {
                            MaterialTheme.colorScheme.surfaceContainer
                        },
                ),
        ) {
            BotMessageCardContent(item, messageToDelete, engine)
        }
    }
}

/*
 * Draws a full-width back row with rounded corners for a lazy list: an arrow icon and a localized
 * label inside a surface that calls onBack when tapped. It is an extension on LazyItemScope, so it
 * can only be called from inside a lazy list item.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.R

@Composable
internal fun LazyItemScope.PlaylistDetailBackItem(onBack: () -> Unit) {
    // The clickable modifier sits on the Surface, so the whole rounded card, padding included, is
    // the tap target rather than only the icon or text.
    Surface(
        modifier = Modifier.clickable { onBack() },
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the label beside it already names the
            // action for accessibility services.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(18.dp),
            )
            // The label reuses the notifications back string rather than a string of its own.
            Text(
                text = stringResource(R.string.notifications_back),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

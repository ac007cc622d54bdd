/*
 * Renders one row of a renderer-device list inside a lazy list, picking the device from the shared
 * items list by index. Connection state comes from comparing AVTransport control URLs with the
 * connected device's, and it drives the headline, the trailing marker and the click action.
 */
package xyz.ixberix.teletune.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import xyz.ixberix.teletune.dlna.dmc.DlnaRendererDevice

/**
 * The index must lie within the bounds of items, or the lookup throws.
 */
@Composable
fun LazyItemScope.ItemContent(
    items: List<DlnaRendererDevice>,
    onDismiss: () -> Unit,
    connectedDevice: State<DlnaRendererDevice?>,
    index: Int,
) {
    val device = items[index]
    // A device counts as connected when its AVTransport control URL matches the current one.
    val isConnected = connectedDevice.value?.avTransportControlUrl == device.avTransportControlUrl
    // The click handler is remembered on isConnected, device and onDismiss, so a new one is built
    // only when one of them changes. The model-name line is left out when modelName is null.
    ListItem(
        headlineContent = {
            DeviceItemHeadline(
                device = device,
                isConnected = isConnected
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(
                    isConnected,
                    device,
                    onDismiss
                ) { DeviceClickAction(isConnected, device, onDismiss) }
            ),
        supportingContent = device.modelName?.let {
            { DeviceModelNameContent(it) }
        },
        trailingContent = if (isConnected) connectedMarker else null,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

package xyz.ixberix.teletune.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.dlna.dmc.DlnaCastManager
import xyz.ixberix.teletune.dlna.dmc.DlnaRendererDevice

/** The renderers found on the network: a tap connects (or disconnects) the player from one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DlnaDevicePickerSheet(onDismiss: () -> Unit) {
    val scanner = DlnaCastManager.getScanner(LocalContext.current)
    val devices by scanner.devices.collectAsState()
    val isScanning by scanner.isScanning.collectAsState()
    val connectedDevice = DlnaCastManager.connectedDevice.collectAsState()
    LaunchedEffect(scanner) { scanner.startScan() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Trasmetti a", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (isScanning) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            if (devices.isEmpty() && !isScanning) Text("Nessun dispositivo trovato", color = MaterialTheme.colorScheme.onSurfaceVariant)
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                items(
                    count = devices.size,
                    key = ItemKeyLambda({ it.avTransportControlUrl }, devices),
                    contentType = ItemContentTypeLambda({ null }, devices),
                ) { index -> ItemContent(devices, onDismiss, connectedDevice, index) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { scanner.startScan() }, enabled = !isScanning) { Text("Cerca di nuovo") }
                if (connectedDevice.value != null) {
                    Button(onClick = { DlnaCastManager.disconnectDevice(); onDismiss() }) { Text("Disconnetti") }
                }
            }
        }
    }
}

@Composable
internal fun DeviceItemHeadline(device: DlnaRendererDevice, isConnected: Boolean) {
    Text(device.friendlyName, fontWeight = if (isConnected) FontWeight.Bold else FontWeight.Normal)
}

@Composable
internal fun DeviceModelNameContent(modelName: String) {
    Text(modelName, style = MaterialTheme.typography.bodySmall)
}

/** Connects to [device], or disconnects when it is the connected one, then closes the picker. */
internal class DeviceClickAction(
    private val isConnected: Boolean,
    private val device: DlnaRendererDevice,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (isConnected) DlnaCastManager.disconnectDevice() else DlnaCastManager.connectDevice(device)
        onDismiss()
    }
}

internal val connectedMarker: @Composable () -> Unit = {
    Icon(Icons.Filled.CheckCircle, contentDescription = "Connesso", tint = MaterialTheme.colorScheme.primary)
}

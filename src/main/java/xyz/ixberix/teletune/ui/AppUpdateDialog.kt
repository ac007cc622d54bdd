package xyz.ixberix.teletune.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import xyz.ixberix.teletune.util.AppUpdateInfo

/** Offers a newer version; the download link opens through [onOpenUrl]. */
@Composable
fun AppUpdateDialog(updateInfo: AppUpdateInfo, onDismiss: () -> Unit, onOpenUrl: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Aggiornamento disponibile") },
        text = {
            Text(
                "È disponibile TeleTune ${updateInfo.versionName}." +
                    (updateInfo.releaseNotes?.let { "\n\n$it" } ?: "")
            )
        },
        confirmButton = { Button(onClick = { onOpenUrl(updateInfo.downloadUrl) }) { Text("Scarica") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Più tardi") } },
    )
}

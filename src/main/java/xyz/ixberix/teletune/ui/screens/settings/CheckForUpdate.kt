package xyz.ixberix.teletune.ui.screens.settings

import androidx.compose.runtime.MutableState

suspend fun checkForUpdate(context: android.content.Context, isCheckingUpdate: MutableState<Boolean>, manualUpdateInfo: MutableState<xyz.ixberix.teletune.util.AppUpdateInfo?>) {
    val info = xyz.ixberix.teletune.util.AppUpdateChecker.checkUpdate(28)
    // Cleared before branching, so both outcomes end the checking state.
    isCheckingUpdate.value = false
    // A null result is reported as already up to date.
    if (info != null) {
        manualUpdateInfo.value = info
    } else {
        android.widget.Toast.makeText(context, "TeleTune è già aggiornato (v2.0.1)", android.widget.Toast.LENGTH_SHORT).show()
    }
}

/*
 * Asks AppUpdateChecker about the current build's version code, then clears the checking flag and
 * either stores the returned update in Compose state or shows a toast.
 */
package xyz.ixberix.teletune.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import xyz.ixberix.teletune.BuildConfig
import xyz.ixberix.teletune.util.AppUpdateChecker
import xyz.ixberix.teletune.util.AppUpdateInfo

suspend fun checkForUpdate(context: Context, isCheckingUpdate: MutableState<Boolean>, manualUpdateInfo: MutableState<AppUpdateInfo?>) {
    val info = AppUpdateChecker.checkUpdate(BuildConfig.VERSION_CODE)
    // Cleared before branching, so both outcomes end the checking state.
    isCheckingUpdate.value = false
    if (info != null) {
        manualUpdateInfo.value = info
    } else {
        Toast.makeText(context, "TeleTune è già aggiornato (v2.0.1)", Toast.LENGTH_SHORT).show()
    }
}

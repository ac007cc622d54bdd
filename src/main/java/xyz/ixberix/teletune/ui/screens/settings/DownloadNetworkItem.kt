/*
 * Adds one settings item with a switch for Wi-Fi-only downloads, backed both by the shared Compose
 * state downloadOnlyWifi and by the "download_only_wifi" preference key. The switch displays the
 * state value, and each change updates the state and then persists it.
 */
package xyz.ixberix.teletune.ui.screens.settings

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.runtime.MutableState
import xyz.ixberix.teletune.ui.components.SettingsPreferenceGroup
import xyz.ixberix.teletune.ui.components.SettingsSwitchItem

internal fun LazyListScope.downloadNetworkItem(
    downloadOnlyWifi: MutableState<Boolean>,
    prefs: SharedPreferences
) {
    item {
        SettingsPreferenceGroup(title = "Download & Rete") {
            SettingsSwitchItem(
                title = "Download solo con Wi-Fi",
                description = "Scarica i brani offline solo quando sei connesso a una rete Wi-Fi per non consumare dati mobili",
                icon = Icons.Default.CloudDownload,
                checked = downloadOnlyWifi.value,
                onCheckedChange = { enabled ->
                    downloadOnlyWifi.value = enabled
                    prefs.edit().putBoolean("download_only_wifi", enabled).apply()
                }
            )
        }
    }
}

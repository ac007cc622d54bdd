@file:JvmName("TrackDownloadCoordinatorKt")

package xyz.ixberix.teletune.download

/** Decide se il download è consentito sulla rete corrente. */
fun isDownloadAllowedByPolicy(
    downloadOnlyWifi: Boolean,
    isWifiOrEthernet: Boolean,
): Boolean = !downloadOnlyWifi || isWifiOrEthernet

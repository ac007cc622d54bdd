package xyz.ixberix.teletune.ui

import android.content.SharedPreferences

/** SharedPreferences key holding the last app version code the user has seen. */
const val KEY_LAST_SEEN_VERSION_CODE = "last_seen_version_code"

/**
 * Excluded from the key scan; only a stored true value counts as evidence of a previous install.
 */
private const val KEY_HAS_AUTHENTICATED = "has_authenticated"

/**
 * Decides whether the "What's New" dialog should be shown on app launch.
 *
 * @param lastSeen the version code the user previously acknowledged, or null
 *   if it was never recorded.
 * @param current the currently running app version code.
 * @param hasExistingInstall whether data from a previous install is present;
 *   used only when [lastSeen] is null.
 */
fun shouldShowWhatsNew(lastSeen: Int?, current: Int, hasExistingInstall: Boolean): Boolean {
    // Strict comparison: an equal code was already seen, and a downgrade never shows the dialog.
    if (lastSeen != null) return lastSeen < current
    // Missing preference: only show when data from a previous install exists.
    return hasExistingInstall
}

/**
 * Whether the stored preferences show evidence of a previous install:
 * either a prior sign-in, or any stored key other than the "What's New"
 * bookkeeping itself. An empty set of keys resolves to `false`.
 */
fun hasExistingInstall(prefKeys: Set<String>, hasAuthenticated: Boolean): Boolean =
    hasAuthenticated ||
        prefKeys.any { it != KEY_LAST_SEEN_VERSION_CODE && it != KEY_HAS_AUTHENTICATED }

/**
 * Returns whether the "What's New" dialog should show for [current] and, on a
 * fresh install (no recorded version and no previous install data), records
 * [current] as seen as a side effect.
 */
fun resolveWhatsNewOnLaunch(prefs: SharedPreferences, current: Int): Boolean {
    // contains() separates a stored 0 from an absent key, so the default 0 is never used.
    val lastSeen = if (prefs.contains(KEY_LAST_SEEN_VERSION_CODE)) {
        prefs.getInt(KEY_LAST_SEEN_VERSION_CODE, 0)
    } else {
        null
    }
    val hasInstall = hasExistingInstall(prefs.all.keys, prefs.getBoolean(KEY_HAS_AUTHENTICATED, false))
    // Both values are read before the baseline write below, so this launch still decides from the
    // old state.
    val show = shouldShowWhatsNew(lastSeen, current, hasInstall)
    // Fresh install with no recorded version: baseline the current code
    // silently so only *future* updates trigger the notification.
    if (lastSeen == null && !hasInstall) markWhatsNewSeen(prefs, current)
    return show
}

/** Records [current] as the last seen version code. */
fun markWhatsNewSeen(prefs: SharedPreferences, current: Int) {
    // apply() persists asynchronously, but later reads through prefs see the new value at once.
    prefs.edit().putInt(KEY_LAST_SEEN_VERSION_CODE, current).apply()
}

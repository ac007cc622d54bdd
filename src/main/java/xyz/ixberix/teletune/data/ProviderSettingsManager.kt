package xyz.ixberix.teletune.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Saves and exposes settings related to dynamic media providers (such as Telegram Bot API).
 * Bot provider support is disabled; its state always stays false.
 */
class ProviderSettingsManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Starts false and is never read from prefs.
     */
    private val _isTelegramBotEnabled = MutableStateFlow(false)

    /** Whether the Telegram Bot Provider is enabled; currently always false. */
    val isTelegramBotEnabled: StateFlow<Boolean> = _isTelegramBotEnabled.asStateFlow()

    /** Ignores [enabled] and keeps the Telegram Bot Provider disabled. */
    fun setTelegramBotEnabled(enabled: Boolean) {
        // The argument is discarded. The flow always stays false, and nothing is written to
        // preferences.
        _isTelegramBotEnabled.value = false
    }

    companion object {
        private const val PREFS_NAME = "teletune_provider_prefs"
        private const val KEY_BOT_ENABLED = "key_telegram_bot_enabled"

        @Volatile
        private var instance: ProviderSettingsManager? = null

        /** Returns the singleton instance of this manager. */
        fun get(context: Context): ProviderSettingsManager =
            instance ?: synchronized(this) {
                // The second null check inside the lock, together with @Volatile, ensures only one
                // instance is ever created. Keeping the application context avoids holding on to a
                // shorter-lived context.
                instance ?: ProviderSettingsManager(context.applicationContext).also { instance = it }
            }
    }
}

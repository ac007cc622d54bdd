package xyz.ixberix.teletune.domain

/** A message of the bot chat; an audio message carries its [track]. */
data class BotMessageItem(
    val messageId: Long,
    val isOutgoing: Boolean,
    val text: String,
    val dateEpochSeconds: Long,
    val buttons: List<List<BotButtonItem>> = emptyList(),
    val track: Track? = null,
)

/** An inline button of a bot message; [data] is its callback payload. */
data class BotButtonItem(
    val text: String,
    val data: ByteArray?,
)

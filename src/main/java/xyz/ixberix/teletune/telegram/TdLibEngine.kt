/*
 * Runs one TDLib client for the app and turns its updates into StateFlows for the UI. The client's
 * update callback feeds onUpdate, which handles authorization, connection, new and deleted
 * messages, and file progress. Sign-in calls send requests whose errors land in authErrorMessage.
 * Once TDLib reports Ready, a saved bot username is reopened and its history is merged into
 * botMessages and botTracks. Downloads register waiters keyed by file id, and file updates publish
 * progress and settle those waiters. Suspending helpers wrap send in coroutines, and a Closed
 * state clears the bot data and creates a fresh client.
 */
package xyz.ixberix.teletune.telegram

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi
import xyz.ixberix.teletune.BuildConfig
import xyz.ixberix.teletune.domain.BotButtonItem
import xyz.ixberix.teletune.domain.BotMessageItem
import xyz.ixberix.teletune.domain.PrivateOfflineIndex
import xyz.ixberix.teletune.domain.Track

/**
 * The app's Telegram engine over TDLib: sign-in, the bot chat, audio downloads and the cache.
 */
class TdLibEngine(private val context: Context) {

    /**
     * Reduces TDLib's authorization states to the ones the UI acts on. Starting covers parameter
     * setup and restart; LoggingOut covers both logging out and closing.
     */
    sealed class AuthState {
        object Starting : AuthState()
        object WaitPhoneNumber : AuthState()
        object WaitCode : AuthState()
        data class WaitPassword(val hint: String?) : AuthState()
        object Ready : AuthState()
        object LoggingOut : AuthState()
    }

    /**
     * ConnectionStateReady maps to Online and waiting for network maps to Offline. Every other
     * state, and the time before the first update, is Connecting.
     */
    sealed class ConnectionStatus {
        object Connecting : ConnectionStatus()
        object Online : ConnectionStatus()
        object Offline : ConnectionStatus()
    }

    /**
     * In the shown code this only persists the bot username across launches.
     */
    private val prefs = context.getSharedPreferences("teletune_auth", Context.MODE_PRIVATE)
    /**
     * With a SupervisorJob, a failure in one launched job does not cancel the other jobs in the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Used to deliver the onComplete callback of terminateOtherTeleTuneSessions on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds TDLib's database and downloaded files, under the app's private files directory.
     */
    private val tdlibDir = File(context.filesDir, "tdlib")

    /**
     * Serializes assigning client in startClient against reading it in the WaitTdlibParameters
     * branch.
     */
    private val clientLock = Any()

    /**
     * Volatile, so the TDLib callback thread, IO coroutines and UI callers see the client that
     * startClient most recently assigned after a restart.
     */
    @Volatile
    lateinit var client: Client
        private set

    private val _state = MutableStateFlow<AuthState>(AuthState.Starting)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * null means there is no error to show. It is set by onAuthResult and cleared on Ready,
     * resetAuthFlow and restartTdLib.
     */
    private val _authErrorMessage = MutableStateFlow<String?>(null)
    val authErrorMessage: StateFlow<String?> = _authErrorMessage.asStateFlow()

    private val _connectionStatus = MutableStateFlow<ConnectionStatus>(ConnectionStatus.Connecting)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * Starts from the saved name, or blank if none is saved; a blank name skips the automatic
     * connect on Ready.
     */
    private val _botUsername = MutableStateFlow(prefs.getString(KEY_BOT_USERNAME, "") ?: "")
    val botUsername: StateFlow<String> = _botUsername.asStateFlow()

    /**
     * Stays null until SearchPublicChat resolves the bot. Comparing a chat id with null is false,
     * so message updates are ignored meanwhile.
     */
    private val _botChatId = MutableStateFlow<Long?>(null)
    val botChatId: StateFlow<Long?> = _botChatId.asStateFlow()

    /** Messages of the bot chat, newest first. */
    private val _botMessages = MutableStateFlow<List<BotMessageItem>>(emptyList())
    val botMessages: StateFlow<List<BotMessageItem>> = _botMessages.asStateFlow()

    /** Audio tracks of the bot chat, newest first. */
    private val _botTracks = MutableStateFlow<List<Track>>(emptyList())
    val botTracks: StateFlow<List<Track>> = _botTracks.asStateFlow()

    /**
     * True only while a searchAndAutoPlay coroutine is running; it is reset in its finally block.
     */
    private val _isAutoPlaying = MutableStateFlow(false)
    val isAutoPlaying: StateFlow<Boolean> = _isAutoPlaying.asStateFlow()

    /**
     * User-facing status text for auto-play; set to null after a successful download.
     */
    private val _autoPlayStatus = MutableStateFlow<String?>(null)
    val autoPlayStatus: StateFlow<String?> = _autoPlayStatus.asStateFlow()

    private val _isLoadingHistory = MutableStateFlow(false)
    val isLoadingHistory: StateFlow<Boolean> = _isLoadingHistory.asStateFlow()

    /** Download progress (0..1) by TDLib file id. */
    private val _fileDownloads = MutableStateFlow<Map<Int, Float>>(emptyMap())
    /**
     * A requested file gets an entry at 0. The entry moves to 1 on completion and is removed on
     * failure; completed entries stay in the map.
     */
    val fileDownloads: StateFlow<Map<Int, Float>> = _fileDownloads.asStateFlow()

    /**
     * Pairs the two callbacks of one downloadAudio caller; exactly one of them runs when the file
     * is settled.
     */
    private class DownloadWaiter(val onFailure: () -> Unit, val onDone: (File) -> Unit)

    /** Callers waiting for each file, and whether its download was seen running. */
    private val waiters = HashMap<Int, MutableList<DownloadWaiter>>()
    /**
     * A file update that is neither active nor complete counts as lost only after an active one
     * was seen, so TDLib's idle first reply is not taken as a failure. Both sets are guarded by
     * synchronized(waiters).
     */
    private val armed = HashSet<Int>()

    init {
        // The client is created during construction, so TDLib starts sending updates before any UI
        // collects the flows.
        startClient()
    }

    /** TDLib may report its first state before create returns: the lock holds it until [client] is set. */
    private fun startClient() = synchronized(clientLock) {
        // The first lambda receives every update; the other two only log exceptions.
        client = Client.create(
            { update -> onUpdate(update) },
            { e -> Log.w(TAG, "update handler failed", e) },
            { e -> Log.w(TAG, "TDLib handler failed", e) },
        )
    }

    /**
     * Runs on TDLib's callback thread. Update types not listed here are ignored.
     */
    private fun onUpdate(update: TdApi.Object) {
        when (update) {
            is TdApi.UpdateAuthorizationState -> onAuthorizationState(update.authorizationState)
            is TdApi.UpdateConnectionState -> _connectionStatus.value = when (update.state) {
                is TdApi.ConnectionStateReady -> ConnectionStatus.Online
                is TdApi.ConnectionStateWaitingForNetwork -> ConnectionStatus.Offline
                else -> ConnectionStatus.Connecting
            }
            is TdApi.UpdateNewMessage -> if (update.message.chatId == _botChatId.value) addBotMessages(listOf(update.message))
            is TdApi.UpdateDeleteMessages -> if (update.chatId == _botChatId.value) {
                // A set keeps lookups cheap. Both lists are filtered, so a deleted audio message
                // also disappears from the tracks.
                val ids = update.messageIds.toSet()
                _botMessages.update { list -> list.filterNot { it.messageId in ids } }
                _botTracks.update { list -> list.filterNot { it.telegramMessageId in ids } }
            }
            is TdApi.UpdateFile -> onFileUpdate(update.file)
        }
    }

    private fun onAuthorizationState(authState: TdApi.AuthorizationState) {
        when (authState) {
            is TdApi.AuthorizationStateWaitTdlibParameters -> {
                _state.value = AuthState.Starting
                // Both directories live under tdlibDir, and the device model falls back to
                // "Android". The reply goes to onAuthResult, so a rejected setup shows up as an
                // error.
                synchronized(clientLock) { client }.send(
                    TdApi.SetTdlibParameters(
                        false,
                        File(tdlibDir, "db").absolutePath,
                        File(tdlibDir, "files").absolutePath,
                        null,
                        true,
                        true,
                        true,
                        false,
                        BuildConfig.TELEGRAM_API_ID,
                        BuildConfig.TELEGRAM_API_HASH,
                        "it",
                        Build.MODEL ?: "Android",
                        Build.VERSION.RELEASE ?: "",
                        BuildConfig.VERSION_NAME,
                    ),
                    ::onAuthResult,
                )
            }
            is TdApi.AuthorizationStateWaitPhoneNumber -> _state.value = AuthState.WaitPhoneNumber
            is TdApi.AuthorizationStateWaitCode -> _state.value = AuthState.WaitCode
            is TdApi.AuthorizationStateWaitPassword -> _state.value = AuthState.WaitPassword(authState.passwordHint)
            is TdApi.AuthorizationStateReady -> {
                // Ready clears any old error, then reopens the saved bot, so its history reloads
                // after every sign-in or restart.
                _authErrorMessage.value = null
                _state.value = AuthState.Ready
                if (_botUsername.value.isNotBlank()) connectToBot(_botUsername.value)
            }
            is TdApi.AuthorizationStateLoggingOut, is TdApi.AuthorizationStateClosing -> _state.value = AuthState.LoggingOut
            is TdApi.AuthorizationStateClosed -> {
                // A closed TDLib client takes no more requests: a new one starts the flow again.
                _botChatId.value = null
                // State stays LoggingOut until the new client reports WaitTdlibParameters, which
                // sets Starting.
                _botMessages.value = emptyList()
                _botTracks.value = emptyList()
                startClient()
            }
        }
    }

    /** Sign-in requests show TDLib's error to the user and clear it on success. */
    private fun onAuthResult(result: TdApi.Object) {
        // Any non-error reply sets null, which clears an earlier message.
        _authErrorMessage.value = (result as? TdApi.Error)?.message
    }

    fun submitPhone(phoneNumber: String) {
        // Only errors come back through this reply; the next step of sign-in arrives as an
        // UpdateAuthorizationState.
        client.send(TdApi.SetAuthenticationPhoneNumber(phoneNumber, null), ::onAuthResult)
    }

    fun submitCode(code: String) {
        client.send(TdApi.CheckAuthenticationCode(code), ::onAuthResult)
    }

    fun submitPassword(password: String) {
        client.send(TdApi.CheckAuthenticationPassword(password), ::onAuthResult)
    }

    fun resendCode() {
        client.send(TdApi.ResendAuthenticationCode(), ::onAuthResult)
    }

    /** Back to the phone number: TDLib takes a new number in any sign-in state. */
    fun resetAuthFlow() {
        _authErrorMessage.value = null
        // Only the UI state changes and nothing is sent to TDLib. A Ready user is left as is.
        if (_state.value !is AuthState.Ready) _state.value = AuthState.WaitPhoneNumber
    }

    fun restartTdLib() {
        _authErrorMessage.value = null
        _state.value = AuthState.Starting
        // Closing leads to the Closed state, which onAuthorizationState answers with a new client.
        client.send(TdApi.Close()) {}
    }

    fun logout() {
        // TDLib then reports LoggingOut and Closed, and the Closed handling builds a fresh client.
        client.send(TdApi.LogOut()) {}
    }

    /** Ends the account's other sessions of this app, then calls [onComplete] on the main thread. */
    fun terminateOtherTeleTuneSessions(onComplete: () -> Unit) {
        // Terminations run one after another on the IO scope. An error in any request skips the
        // rest, but onComplete is still posted.
        scope.launch {
            try {
                val sessions = sendAsync(TdApi.GetActiveSessions()).sessions
                // Skips the current session and matches the application name as a case-insensitive
                // substring.
                sessions.filter { !it.isCurrent && it.applicationName.contains("TeleTune", ignoreCase = true) }
                    .forEach { sendAsync(TdApi.TerminateSession(it.id)) }
            } catch (e: Exception) {
                Log.w(TAG, "terminate sessions failed: ${e.message}")
            }
            mainHandler.post(onComplete)
        }
    }

    /** Sends [query] and suspends for its result; a TDLib error is thrown as an exception. */
    private suspend fun <T : TdApi.Object> sendAsync(query: TdApi.Function<T>): T =
        suspendCancellableCoroutine { cont ->
            client.send(query) { result ->
                if (result is TdApi.Error) {
                    // The error becomes an IllegalStateException carrying TDLib's code and
                    // message; callers in this class catch Exception.
                    cont.resumeWith(Result.failure(IllegalStateException("TDLib error ${result.code}: ${result.message}")))
                } else {
                    // The cast assumes TDLib answers a Function<T> with a T or an Error.
                    @Suppress("UNCHECKED_CAST")
                    cont.resume(result as T)
                }
            }
        }

    // ---- bot chat ----------------------------------------------------------------------------

    /** Opens the chat of the bot [username], keeps the name and loads its latest messages. */
    fun connectToBot(username: String) {
        // For example, " @MyBot" becomes "MyBot".
        val clean = username.trim().removePrefix("@")
        _botUsername.value = clean
        // A blank name is saved too, which stops the automatic connect on the next Ready.
        prefs.edit().putString(KEY_BOT_USERNAME, clean).apply()
        // The lists are cleared before the lookup, so the previous bot's messages are not mixed
        // with the new bot's.
        _botChatId.value = null
        _botMessages.value = emptyList()
        _botTracks.value = emptyList()
        if (clean.isBlank()) return
        scope.launch {
            _isLoadingHistory.value = true
            try {
                // Resolves the public username to its chat. If it is not found, sendAsync throws,
                // the error is logged and botChatId stays null.
                val chat = sendAsync(TdApi.SearchPublicChat(clean))
                _botChatId.value = chat.id
                // Asks for up to HISTORY_LIMIT messages starting from the newest; TDLib may return
                // fewer.
                val history = sendAsync(TdApi.GetChatHistory(chat.id, 0, 0, HISTORY_LIMIT, false))
                // History is merged rather than replacing the lists, so messages added meanwhile
                // by UpdateNewMessage are kept.
                addBotMessages(history.messages.toList())
            } catch (e: Exception) {
                Log.w(TAG, "bot @$clean not reachable: ${e.message}")
            } finally {
                _isLoadingHistory.value = false
            }
        }
    }

    private fun addBotMessages(messages: List<TdApi.Message>) {
        val items = messages.map { it.toBotMessageItem() }
        // New items come first, so distinctBy keeps their fresh copy. For example, old [5,3] plus
        // new [4,5] gives [4,5,5,3], then [4,5,3] after deduplication, sorted to [5,4,3].
        _botMessages.update { old -> (items + old).distinctBy { it.messageId }.sortedByDescending { it.messageId } }
        val tracks = items.mapNotNull { it.track }
        if (tracks.isNotEmpty()) {
            // Tracks are deduplicated by localId, which embeds the chat and message id, then
            // sorted newest first.
            _botTracks.update { old -> (tracks + old).distinctBy { it.localId }.sortedByDescending { it.telegramMessageId } }
        }
    }

    private fun TdApi.Message.toBotMessageItem(): BotMessageItem {
        // Only inline keyboards are read. Callback buttons carry their data; other button types
        // get null data.
        val buttons = (replyMarkup as? TdApi.ReplyMarkupInlineKeyboard)?.rows?.map { row ->
            row.map { BotButtonItem(it.text, (it.type as? TdApi.InlineKeyboardButtonTypeCallback)?.data) }
        }.orEmpty()
        // Audio text is "performer - title", or the title alone when the performer is blank. For
        // example, "A" and "B" give "A - B".
        val text = when (val c = content) {
            is TdApi.MessageText -> c.text.text
            is TdApi.MessageAudio -> listOfNotNull(c.audio.performer.takeIf { it.isNotBlank() }, c.audio.title).joinToString(" - ")
            else -> ""
        }
        // The date is TDLib's seconds value as a Long; the track is null for non-audio messages.
        return BotMessageItem(id, isOutgoing, text, date.toLong(), buttons, toTrack())
    }

    /** The track of an audio message, identified as every Telegram track of the app is. */
    private fun TdApi.Message.toTrack(): Track? {
        val audio = (content as? TdApi.MessageAudio)?.audio ?: return null
        // localId has the form tg_<chatId>_<messageId>; chat 42, message 7 gives "tg_42_7". The
        // title falls back to the file name, then a fixed text.
        return Track(
            localId = "tg_${chatId}_$id",
            title = audio.title?.takeIf { it.isNotBlank() } ?: audio.fileName ?: "Traccia Audio",
            artist = audio.performer?.takeIf { it.isNotBlank() },
            durationSeconds = audio.duration.toLong(),
            mimeType = audio.mimeType,
            telegramChatId = chatId,
            telegramMessageId = id,
            telegramFileId = audio.audio?.id,
            fileSizeBytes = audio.audio?.size,
        )
    }

    fun sendMessageToBot(text: String) {
        // Does nothing until the bot chat is resolved; the callback and delete methods below do
        // the same.
        val chatId = _botChatId.value ?: return
        // The reply is only used for logging. The sent message reaches botMessages through
        // UpdateNewMessage for the bot chat.
        client.send(
            TdApi.SendMessage(chatId, null, null, null, null, TdApi.InputMessageText(TdApi.FormattedText(text, null), null, true))
        ) { result -> if (result is TdApi.Error) Log.w(TAG, "send to bot failed: ${result.message}") }
    }

    fun sendCallbackQuery(messageId: Long, data: ByteArray) {
        val chatId = _botChatId.value ?: return
        // The bot's answer is not read; only an error is logged.
        client.send(TdApi.GetCallbackQueryAnswer(chatId, messageId, TdApi.CallbackQueryPayloadData(data))) { result ->
            if (result is TdApi.Error) Log.w(TAG, "callback query failed: ${result.message}")
        }
    }

    fun deleteMessage(messageId: Long) {
        val chatId = _botChatId.value ?: return
        // revoke is true, so the message is deleted for both sides. The resulting
        // UpdateDeleteMessages prunes the lists.
        client.send(TdApi.DeleteMessages(chatId, longArrayOf(messageId), true)) {}
    }

    fun deleteTrackMessage(track: Track) {
        // Works for any chat the track came from. Tracks lacking either id are skipped.
        val chatId = track.telegramChatId ?: return
        val messageId = track.telegramMessageId ?: return
        client.send(TdApi.DeleteMessages(chatId, longArrayOf(messageId), true)) {}
    }

    /**
     * Asks the bot for [query], downloads the first audio it answers with and hands it to
     * [onDownloaded].
     */
    fun searchAndAutoPlay(query: String, onDownloaded: (Track, File) -> Unit) {
        // Without a bot chat it returns before touching the auto-play flags.
        if (_botChatId.value == null) return
        scope.launch {
            _isAutoPlaying.value = true
            _autoPlayStatus.value = "Cerco \"$query\"…"
            try {
                // Ids are snapshotted before sending, so only a track that arrives after the query
                // counts as the answer.
                val known = _botTracks.value.map { it.localId }.toSet()
                sendMessageToBot(query)
                // Polls every 250 ms for up to AUTO_PLAY_WAIT_MS. It takes the first unseen track
                // in newest-first order.
                val found = withTimeoutOrNull(AUTO_PLAY_WAIT_MS) {
                    var next: Track? = null
                    while (next == null) {
                        next = _botTracks.value.firstOrNull { it.localId !in known }
                        if (next == null) delay(250L)
                    }
                    next
                }
                val fileId = found?.telegramFileId
                // A timeout, or a track without a file id, ends with a no-result status.
                if (found == null || fileId == null) {
                    _autoPlayStatus.value = "Nessun risultato per \"$query\""
                    return@launch
                }
                _autoPlayStatus.value = "Scarico ${found.title}…"
                // Waits up to DOWNLOAD_TIMEOUT_MS; null covers both failure and timeout.
                val file = downloadAudioAsync(fileId, found)
                if (file != null) {
                    // onDownloaded runs on the IO coroutine, not on the main thread.
                    onDownloaded(found, file)
                    _autoPlayStatus.value = null
                } else {
                    _autoPlayStatus.value = "Download non riuscito: ${found.title}"
                }
            } finally {
                // Cleared on every exit, including the early return above.
                _isAutoPlaying.value = false
            }
        }
    }

    /** Marks the bot's tracks that the offline library holds with their offline copy. */
    suspend fun syncWithOfflineLibrary(offlineTracks: List<Track>) {
        // Only offline tracks whose retained path exists on disk can match.
        val present = existingOfflinePaths(offlineTracks.mapNotNullTo(HashSet()) { it.retainedPath })
        val index = PrivateOfflineIndex(offlineTracks.filter { it.retainedPath in present })
        // Tracks that index.find does not match stay unchanged.
        _botTracks.update { list ->
            list.map { track ->
                index.find(track)?.let { offline -> track.copy(retainedPath = offline.retainedPath, availableOffline = true) } ?: track
            }
        }
    }

    // ---- files -------------------------------------------------------------------------------

    private fun onFileUpdate(file: TdApi.File) {
        // Callbacks are collected under the lock and invoked after it is released, so the lock is
        // not held while they run.
        val finished: List<DownloadWaiter>
        val failed: List<DownloadWaiter>
        synchronized(waiters) {
            // Updates for files nobody waits on are dropped, such as those from downloadThumbnail.
            if (file.id !in waiters) return
            if (file.local.isDownloadingActive) armed += file.id
            // For example, 3,000,000 of 6,000,000 bytes gives 0.5. An unknown size of 0 gives 0.
            val next = if (file.size > 0) (file.local.downloadedSize.toFloat() / file.size).coerceIn(0f, 1f) else 0f
            val previous = _fileDownloads.value[file.id] ?: 0f
            // Compared with the last published value, so small steps accumulate until they reach
            // 0.02.
            if (file.local.isDownloadingCompleted || shouldPublishDownloadProgress(previous, next)) {
                _fileDownloads.update { it + (file.id to if (file.local.isDownloadingCompleted) 1f else next) }
            }
            // Completion only counts once TDLib gives a non-blank local path.
            val done = file.local.isDownloadingCompleted && !file.local.path.isNullOrBlank()
            val lost = isTrackedDownloadFailure(file.id in armed, file.local.isDownloadingActive, file.local.isDownloadingCompleted)
            // Still in progress: the waiters stay registered.
            if (!done && !lost) return
            val list = waiters.remove(file.id).orEmpty()
            armed -= file.id
            finished = if (done) list else emptyList()
            failed = if (done) emptyList() else list
            // A lost file's progress entry is removed; a finished file keeps its entry at 1.
            if (lost) _fileDownloads.update { it - file.id }
        }
        finished.forEach { it.onDone(File(file.local.path)) }
        failed.forEach { it.onFailure() }
    }

    /**
     * Downloads the file [fileId] of [track] into TDLib's files; [onDone] gets the local file,
     * [onFailure] is called when TDLib stops the download.
     */
    fun downloadAudio(fileId: Int, track: Track, onFailure: () -> Unit = {}, onDone: (File) -> Unit) {
        // The waiter is registered before the request, so an immediate reply or update finds it.
        // Repeated calls for one file id add waiters that are all settled together.
        synchronized(waiters) {
            waiters.getOrPut(fileId) { mutableListOf() } += DownloadWaiter(onFailure, onDone)
            // An existing entry is kept, so a download already under way does not drop back to 0.
            _fileDownloads.update { if (fileId in it) it else it + (fileId to 0f) }
        }
        // Offset 0 and limit 0 request the whole file, asynchronously. The reply is the file's
        // current state, and later progress arrives as UpdateFile.
        client.send(TdApi.DownloadFile(fileId, DOWNLOAD_PRIORITY, 0, 0, false)) { result ->
            when (result) {
                is TdApi.File -> onFileUpdate(result)
                is TdApi.Error -> {
                    Log.w(TAG, "download of ${track.title} failed: ${result.message}")
                    // A request error settles every waiter of this file as failed and clears its
                    // progress and armed mark.
                    val list = synchronized(waiters) {
                        _fileDownloads.update { it - fileId }
                        armed -= fileId
                        waiters.remove(fileId).orEmpty()
                    }
                    list.forEach { it.onFailure() }
                }
            }
        }
    }

    /** [downloadAudio] as a suspending call: the local file, or null on failure or timeout. */
    suspend fun downloadAudioAsync(fileId: Int, track: Track, timeoutMs: Long = DOWNLOAD_TIMEOUT_MS): File? =
        withTimeoutOrNull(timeoutMs) {
            // Bridges the callbacks into a suspension. A failure completes it with an IOException,
            // which the catch below turns into null.
            val result = CompletableDeferred<File>()
            downloadAudio(fileId, track, { result.completeExceptionally(IOException("download failed")) }) { result.complete(it) }
            try {
                awaitDownloadedAudio(result)
            } catch (e: IOException) {
                null
            }
        }

    /** Whether TDLib holds the whole file [fileId] on disk. */
    suspend fun isFileDownloadedLocally(fileId: Int): Boolean = try {
        // Checks TDLib's view of the file first, then the disk through the private overload below.
        val file = sendAsync(TdApi.GetFile(fileId))
        file.local.isDownloadingCompleted && !file.local.path.isNullOrBlank() && isFileDownloadedLocally(file.local.path)
    } catch (e: Exception) {
        false
    }

    /**
     * Any TDLib error, such as a missing message, yields null.
     */
    private suspend fun messageContent(chatId: Long, messageId: Long): TdApi.MessageContent? = try {
        sendAsync(TdApi.GetMessage(chatId, messageId)).content
    } catch (e: Exception) {
        null
    }

    /** The audio (or audio document) file id of a message. */
    suspend fun resolveAudioFileId(chatId: Long, messageId: Long): Int? =
        when (val content = messageContent(chatId, messageId)) {
            is TdApi.MessageAudio -> content.audio.audio?.id
            is TdApi.MessageDocument -> content.document.document?.id
            else -> null
        }

    /** The file id of the album cover that comes with an audio message. */
    suspend fun resolveThumbnailFileId(chatId: Long, messageId: Long): Int? =
        (messageContent(chatId, messageId) as? TdApi.MessageAudio)?.audio?.albumCoverThumbnail?.file?.id

    /** Downloads a cover image; null when it is not on disk within [timeoutMs]. */
    suspend fun downloadThumbnail(fileId: Int, timeoutMs: Long = THUMBNAIL_TIMEOUT_MS): File? {
        // synchronous is true here, so TDLib replies only when the download has finished or
        // stopped. The result completes with the file only if it is non-empty on disk; otherwise
        // it completes with null.
        val result = CompletableDeferred<File?>()
        client.send(TdApi.DownloadFile(fileId, 1, 0, 0, true)) { file ->
            val path = (file as? TdApi.File)?.local?.takeIf { it.isDownloadingCompleted }?.path
            result.complete(path?.let(::File)?.takeIf { it.exists() && it.length() > 0L })
        }
        // The outer limit is 250 ms longer than the polling window, leaving room for the last
        // poll's reply; on expiry it returns null.
        return withTimeoutOrNull(timeoutMs + 250L) { awaitThumbnailFile(result, timeoutMs, fileId) }
    }

    fun deleteFile(fileId: Int) {
        client.send(TdApi.DeleteFile(fileId)) {}
    }

    /** Drops TDLib's copy of [fileId] at [path] once the app keeps its own. */
    fun deleteCachedFile(fileId: Int, path: String) {
        // If TDLib refuses, the file at path is deleted directly.
        client.send(TdApi.DeleteFile(fileId)) { result ->
            if (result is TdApi.Error) File(path).delete()
        }
    }

    suspend fun getTelegramCacheSize(): Long = try {
        // Reports filesSize from the fast statistics; any error gives 0.
        sendAsync(TdApi.GetStorageStatisticsFast()).filesSize
    } catch (e: Exception) {
        0L
    }

    /** Deletes every file TDLib keeps; true when it succeeded. */
    suspend fun clearTelegramCache(): Boolean = try {
        // Success is judged only by the absence of a TDLib error; the returned statistics are not
        // read.
        sendAsync(TdApi.OptimizeStorage(0, 0, 0, 0))
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Suspends with no timeout until the deferred is completed or cancelled.
     */
    private suspend fun awaitDownloadedAudio(
        result: CompletableDeferred<File>,
    ): File = result.await()

    /**
     * Polls GetFile every 250 ms until a non-empty, fully downloaded file exists or timeoutMs elapses;
     * timeoutMs 1000 allows four polls.
     */
    private suspend fun TdLibEngine.awaitThumbnailFile(
        result: CompletableDeferred<File?>,
        timeoutMs: Long,
        fileId: Int,
    ): File? {
        // Counts only the delays, not reply time. THUMBNAIL_TIMEOUT_MS of 5000 allows at most 20
        // polls.
        var waitedMs = 0L
        // Polling del file finché non è scaricato o scade il timeout
        while (!result.isCompleted && waitedMs < timeoutMs) {
            delay(250L)
            waitedMs += 250L
            // Each poll gets its own deferred, so a late reply cannot complete a later poll.
            val latest = CompletableDeferred<File?>()
            client.send(TdApi.GetFile(fileId)) { file ->
                val resolved = when (file) {
                    is TdApi.File -> {
                        val path = file.local.path
                        if (
                            file.local.isDownloadingCompleted &&
                            !path.isNullOrBlank()
                        ) {
                            val localFile = File(path)
                            localFile.takeIf { it.exists() && it.length() > 0L }
                        } else {
                            null
                        }
                    }
                    else -> null
                }
                // An Error reply resolves to null, and the loop keeps polling.
                latest.complete(resolved)
            }
            // Each poll waits for its own reply before the next delay.
            val found = latest.await()
            if (found != null) {
                // Completing the shared result makes the final await return this file.
                result.complete(found)
                break
            }
        }
        // After a timeout this still awaits result, so it returns only once result is completed
        // elsewhere or cancelled.
        return result.await()
    }

    /**
     * Returns the subset of the given paths that exist on disk.
     */
    private suspend fun existingOfflinePaths(
        checkedPaths: HashSet<String>,
    ): HashSet<String> = HashSet<String>().apply {
        // Blank paths are skipped before touching disk; checkedPaths is left unchanged.
        checkedPaths.forEach { path ->
            if (path.isNotBlank() && File(path).exists()) add(path)
        }
    }

    /**
     * Checks the disk only; the public overload decides first from TDLib's state.
     */
    private suspend fun isFileDownloadedLocally(path: String): Boolean {
        val file = File(path)
        // Directories and zero-length files count as not downloaded.
        return file.isFile && file.length() > 0L
    }

    /**
     * HISTORY_LIMIT caps one history request. DOWNLOAD_PRIORITY sits at the top of TDLib's 1 to 32
     * range.
     */
    private companion object {
        const val TAG = "TdLibEngine"
        const val KEY_BOT_USERNAME = "bot_username"
        const val HISTORY_LIMIT = 100
        const val DOWNLOAD_PRIORITY = 32
        const val DOWNLOAD_TIMEOUT_MS = 120_000L
        const val THUMBNAIL_TIMEOUT_MS = 5_000L
        const val AUTO_PLAY_WAIT_MS = 15_000L
    }
}

/**
 * Publishes on completion or a change of at least 0.02: 0.50 to 0.51 is skipped, 0.50 to 0.53
 * published.
 */
fun shouldPublishDownloadProgress(previous: Float, next: Float): Boolean =
    next >= 1f || abs(next - previous) >= 0.02f

/**
 * True only when both paths are non-blank, no other user is active and the paths resolve to
 * different files. For example, "/a/x.mp3" and "/a/../a/x.mp3" resolve to the same file and give
 * false.
 */
fun canDeleteCachedFile(retainedPath: String, sourcePath: String, otherActiveUsers: Int): Boolean =
    retainedPath.isNotBlank() &&
        sourcePath.isNotBlank() &&
        otherActiveUsers <= 0 &&
        try {
            // Paths equal after canonicalization, or failing to resolve, are never deleted.
            File(retainedPath).canonicalPath != File(sourcePath).canonicalPath
        } catch (e: IOException) {
            false
        }

/**
 * Only the combination armed, not active and not complete counts as a failure; an idle file that
 * was never seen running does not.
 */
fun isTrackedDownloadFailure(
    armed: Boolean,
    isDownloadingActive: Boolean,
    isDownloadingCompleted: Boolean,
): Boolean = armed && !isDownloadingActive && !isDownloadingCompleted

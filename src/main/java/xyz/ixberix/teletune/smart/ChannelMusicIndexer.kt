package xyz.ixberix.teletune.smart

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi
import xyz.ixberix.teletune.data.PlaylistEntity
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.telegram.TdLibEngine

/**
 * INDICIZZAZIONE MUSICA CANALI
 *
 * Scansiona un canale Telegram (pubblico o tramite chat_id) estraendo i brani
 * audio (MessageAudio) o documenti audio (MP3/M4A/FLAC/OGG/OPUS/WAV/AAC) in modo paginato,
 * mappandoli nel modello [Track] con i file_id nativi e scartando i duplicati.
 * Successivamente, permette di generare una playlist permanente sul Room DB.
 */
class ChannelMusicIndexer(
    private val client: Client
) {
    /**
     * Costruttore di convenienza per TdLibEngine (che espone client).
     */
    constructor(engine: TdLibEngine) : this(engine.client)

    /**
     * Scansiona un canale (tramite username pubblico o link t.me/user) ed estrae i brani.
     *
     * @param target Username, stringa t.me o chat_id numerico stringificato.
     * @param maxTracks Limite massimo di tracce da estrarre (default 2000).
     * @param includeAudioDocuments Se true, include i file audio inviati come file (MessageDocument).
     * @return Lista di oggetti [Track] indicizzati.
     */
    suspend fun indexChannel(
        target: String,
        maxTracks: Int = 2000,
        includeAudioDocuments: Boolean = true
    ): List<Track> = withContext(Dispatchers.IO) {
        // Risoluzione del canale: prova SearchPublicChat se non è un ID numerico.
        val chat = resolveChat(target)
        fetchTracksForChat(chat.id, chat.title, maxTracks, includeAudioDocuments)
    }

    /**
     * Indicizza tramite chat_id numerico.
     */
    suspend fun indexChannel(
        chatId: Long,
        maxTracks: Int = 2000,
        includeAudioDocuments: Boolean = true
    ): List<Track> = withContext(Dispatchers.IO) {
        // GetChat is needed only for the title. If it fails, a generic title is used and fetching
        // still goes ahead with the given id.
        val title = try {
            sendAsync(TdApi.GetChat(chatId)).title
        } catch (e: Exception) {
            // Se GetChat fallisce, fallback con un titolo generico
            "Telegram Channel $chatId"
        }
        fetchTracksForChat(chatId, title, maxTracks, includeAudioDocuments)
    }

    /**
     * Indicizza i contenuti del canale target e crea una playlist nel database Room.
     *
     * @param target Username/Link del canale.
     * @param library Istanza del repository Room.
     * @param customPlaylistName Nome della playlist (default è il nome del canale).
     * @param playlistColorHex Colore esadecimale della playlist.
     * @return Coppia (PlaylistEntity creata, Lista di tracce indicizzate).
     */
    suspend fun indexChannelToPlaylist(
        target: String,
        library: RoomMusicLibrary,
        customPlaylistName: String? = null,
        playlistColorHex: String = "#1DB954",
        maxTracks: Int = 2000
    ): Pair<PlaylistEntity, List<Track>> = withContext(Dispatchers.IO) {
        val chat = resolveChat(target)
        val tracks = fetchTracksForChat(chat.id, chat.title, maxTracks, true)

        // Name priority is the trimmed custom name, then the channel title, then a fixed default.
        // A blank custom name counts as absent.
        val playlistName = customPlaylistName?.trim()?.takeIf { it.isNotBlank() }
            ?: chat.title.takeIf { it.isNotBlank() }
            ?: "Telegram Playlist"

        // Crea la playlist nel repository
        val playlist = library.createPlaylist(playlistName, playlistColorHex)

        // Aggiungi ciascun brano alla playlist
        for (track in tracks) {
            // Tracks are added one by one in fetch order: audio messages first, then audio
            // documents.
            library.addTrackToPlaylist(playlistId = playlist.id, track = track)
        }

        Pair(playlist, tracks)
    }

    /**
     * Variante reattiva che restituisce lo stato e il progresso della scansione.
     */
    fun indexChannelFlow(
        target: String,
        library: RoomMusicLibrary? = null,
        playlistName: String? = null,
        maxTracks: Int = 2000,
        includeAudioDocuments: Boolean = true
    ): Flow<ChannelIndexProgress> = flow {
        emit(ChannelIndexProgress.ResolvingChannel(target))

        // A resolution failure ends the flow with a single Error and no FetchingMessages events.
        val chat = try {
            resolveChat(target)
        } catch (e: Exception) {
            emit(ChannelIndexProgress.Error("Impossibile trovare il canale: ${e.message}", e))
            return@flow
        }

        try {
            // Ottieni i messaggi audio e i documenti audio del canale in modo paginato
            val allTracks = mutableListOf<Track>()
            val trackKeys = mutableSetOf<String>()
            var fromMessageId = 0L

            var hasMore = true
            while (hasMore && allTracks.size < maxTracks) {
                val searchResult = sendAsync(
                    TdApi.SearchChatMessages(
                        chat.id,
                        null,
                        "",
                        null,
                        fromMessageId,
                        0,
                        (maxTracks - allTracks.size).coerceAtMost(100),
                        TdApi.SearchMessagesFilterAudio()
                    )
                )

                val messages = searchResult.messages?.filterNotNull() ?: emptyList()
                for (msg in messages) {
                    val track = mapMessageToTrack(msg, chat.title)
                    // localId is "tg_<chatId>_<messageId>". The key set is shared by both passes,
                    // so a message returned by both the audio and the document search is added
                    // only once.
                    if (track != null && trackKeys.add(track.localId)) {
                        allTracks.add(track)
                    }
                }

                fromMessageId = searchResult.nextFromMessageId
                // The last flag of FetchingMessages is true when a pass runs out of pages. The
                // audio pass can report true and then the document pass emits more events. When
                // the loop stops at maxTracks instead, the flag stays false.
                hasMore = fromMessageId != 0L && messages.isNotEmpty()
                emit(ChannelIndexProgress.FetchingMessages(chat.id, chat.title, allTracks.size, !hasMore))
            }

            if (includeAudioDocuments && allTracks.size < maxTracks) {
                fromMessageId = 0L
                hasMore = true
                while (hasMore && allTracks.size < maxTracks) {
                    val searchResult = sendAsync(
                        TdApi.SearchChatMessages(
                            chat.id,
                            null,
                            "",
                            null,
                            fromMessageId,
                            0,
                            (maxTracks - allTracks.size).coerceAtMost(100),
                            TdApi.SearchMessagesFilterDocument()
                        )
                    )

                    val messages = searchResult.messages?.filterNotNull() ?: emptyList()
                    for (msg in messages) {
                        val track = mapMessageToTrack(msg, chat.title)
                        if (track != null && trackKeys.add(track.localId)) {
                            allTracks.add(track)
                        }
                    }

                    fromMessageId = searchResult.nextFromMessageId
                    hasMore = fromMessageId != 0L && messages.isNotEmpty()
                    emit(ChannelIndexProgress.FetchingMessages(chat.id, chat.title, allTracks.size, !hasMore))
                }
            }

            // Se richiesta, persiste nel repository Room
            var generatedPlaylist: PlaylistEntity? = null
            // A playlist is written only when a library is passed and at least one track was
            // found.
            if (library != null && allTracks.isNotEmpty()) {
                val targetPlaylistName = playlistName?.trim()?.takeIf { it.isNotBlank() }
                    ?: chat.title.takeIf { it.isNotBlank() }
                    ?: "Telegram Playlist"

                generatedPlaylist = library.createPlaylist(targetPlaylistName, "#1DB954")
                for (track in allTracks) {
                    library.addTrackToPlaylist(playlistId = generatedPlaylist.id, track = track)
                }
            }

            // Completed is emitted only after the optional playlist writes, so it reports the
            // saved playlist or null.
            emit(ChannelIndexProgress.Completed(chat.id, chat.title, allTracks, generatedPlaylist))

        } catch (e: Exception) {
            // A collector that stopped early, or a cancellation, ends the flow as it is.
            if (e is CancellationException) throw e
            // Errors thrown while paging or writing to Room end the flow with Error. Tracks
            // collected before the failure are not emitted.
            emit(ChannelIndexProgress.Error("Errore durante l'indicizzazione: ${e.message}", e))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Funzione helper per determinare lo chat_id reale a partire da username/URL o stringa numerica.
     */
    suspend fun resolveChat(target: String): TdApi.Chat {
        val cleanTarget = target.trim()
            .removePrefix("https://t.me/")
            .removePrefix("http://t.me/")
            .removePrefix("t.me/")
            .removePrefix("@")
            .substringBefore('?')
            .substringBefore('/')
            .trim()

        // Se è un ID numerico (es. -1001234567) o un semplice long
        val asLong = cleanTarget.toLongOrNull()
        // A string that parses as a Long, such as "-1001234567", is taken as a chat_id and never
        // searched as a username.
        if (asLong != null) {
            return sendAsync(TdApi.GetChat(asLong))
        }

        // Ricerca pubblica tramite username
        return sendAsync(TdApi.SearchPublicChat(cleanTarget))
    }

    /**
     * Esegue il loop di fetch paginato senza aggiornamenti di stato.
     */
    private suspend fun fetchTracksForChat(
        chatId: Long,
        channelTitle: String,
        maxTracks: Int,
        includeAudioDocuments: Boolean
    ): List<Track> {
        val allTracks = mutableListOf<Track>()
        val trackKeys = mutableSetOf<String>()
        var fromMessageId = 0L

        // 1. Fetch di tutti i MessageAudio
        while (allTracks.size < maxTracks) {
            val searchResult = sendAsync(
                TdApi.SearchChatMessages(
                    chatId,
                    null,
                    "",
                    null,
                    fromMessageId,
                    0,
                    (maxTracks - allTracks.size).coerceAtMost(100),
                    TdApi.SearchMessagesFilterAudio()
                )
            )

            val messages = searchResult.messages?.filterNotNull() ?: emptyList()
            for (msg in messages) {
                val track = mapMessageToTrack(msg, channelTitle)
                if (track != null && trackKeys.add(track.localId)) {
                    allTracks.add(track)
                }
            }

            // A nextFromMessageId of 0 means TDLib has no more results. Stopping on an empty page
            // also ends the loop if paging never reaches 0.
            fromMessageId = searchResult.nextFromMessageId
            if (fromMessageId == 0L || messages.isEmpty()) break
        }

        // 2. Fetch dei MessageDocument (se richiesto)
        if (includeAudioDocuments && allTracks.size < maxTracks) {
            // The document pass restarts from 0, the newest message, because the audio pass's
            // cursor belongs to a different filter.
            fromMessageId = 0L
            while (allTracks.size < maxTracks) {
                val searchResult = sendAsync(
                    TdApi.SearchChatMessages(
                        chatId,
                        null,
                        "",
                        null,
                        fromMessageId,
                        0,
                        (maxTracks - allTracks.size).coerceAtMost(100),
                        TdApi.SearchMessagesFilterDocument()
                    )
                )

                val messages = searchResult.messages?.filterNotNull() ?: emptyList()
                for (msg in messages) {
                    val track = mapMessageToTrack(msg, channelTitle)
                    if (track != null && trackKeys.add(track.localId)) {
                        allTracks.add(track)
                    }
                }

                fromMessageId = searchResult.nextFromMessageId
                if (fromMessageId == 0L || messages.isEmpty()) break
            }
        }

        return allTracks
    }

    /**
     * Trasforma un messaggio audio/documento TDLib nel modello nativo [Track].
     */
    fun mapMessageToTrack(msg: TdApi.Message, fallbackChannelTitle: String): Track? {
        val content = msg.content
        return when (content) {
            is TdApi.MessageAudio -> {
                // Returns null rather than throwing, so a message without an audio payload is
                // skipped by the fetch loops.
                val audio = content.audio ?: return null
                val title = audio.title?.takeIf { it.isNotBlank() }?.trim()
                    ?: audio.fileName?.takeIf { it.isNotBlank() }?.trim()
                    ?: "Traccia Audio"
                val artist = audio.performer?.trim()?.takeIf { it.isNotBlank() }

                Track(
                    localId = "tg_${msg.chatId}_${msg.id}",
                    provider = fallbackChannelTitle.takeIf { it.isNotBlank() } ?: "Telegram",
                    title = title,
                    artist = artist,
                    durationSeconds = audio.duration.toLong(),
                    mimeType = audio.mimeType,
                    telegramChatId = msg.chatId,
                    telegramMessageId = msg.id,
                    telegramFileId = audio.audio?.id,
                    fileSizeBytes = audio.audio?.size?.toLong()
                )
            }
            is TdApi.MessageDocument -> {
                val doc = content.document ?: return null
                val fileName = doc.fileName ?: ""
                val ext = fileName.lowercase()
                // The MIME type and the extension are compared in lower case, so "TRACK.MP3" or
                // "Audio/Mpeg" still match.
                val mime = (doc.mimeType ?: "").lowercase()

                // Filtra per assicurarci di importare solo musica
                val isAudio = mime.startsWith("audio/") ||
                        ext.endsWith(".mp3") ||
                        ext.endsWith(".m4a") ||
                        ext.endsWith(".flac") ||
                        ext.endsWith(".ogg") ||
                        ext.endsWith(".opus") ||
                        ext.endsWith(".wav") ||
                        ext.endsWith(".aac")

                // The Document filter returns every document, so a full page can add no tracks
                // while more pages remain.
                if (!isAudio) return null

                // For "song.mp3" the title is "song", and a name with no dot is kept whole. For
                // ".mp3" the result is blank and the fallback title is used.
                val title = doc.fileName?.substringBeforeLast('.')?.trim().takeIf { !it.isNullOrBlank() } ?: "Documento Audio"

                Track(
                    localId = "tg_${msg.chatId}_${msg.id}",
                    provider = fallbackChannelTitle.takeIf { it.isNotBlank() } ?: "Telegram",
                    title = title,
                    artist = null,
                    durationSeconds = null,
                    mimeType = doc.mimeType,
                    telegramChatId = msg.chatId,
                    telegramMessageId = msg.id,
                    telegramFileId = doc.document?.id,
                    fileSizeBytes = doc.document?.size?.toLong()
                )
            }
            else -> null
        }
    }

    /**
     * Helper coroutine sospendibile per inviare query al client TDLib.
     */
    suspend fun <T : TdApi.Object> sendAsync(query: TdApi.Function<T>): T = suspendCancellableCoroutine { cont ->
        client.send(query, object : Client.ResultHandler {
            // The handler runs on a TDLib thread. A TdApi.Error becomes an IllegalStateException
            // in the suspended caller. Every other result is cast to T unchecked, so a mismatched
            // Function type fails only where the value is used.
            override fun onResult(obj: TdApi.Object) {
                if (obj is TdApi.Error) {
                    cont.resumeWithException(IllegalStateException("TDLib error ${obj.code}: ${obj.message}"))
                } else {
                    @Suppress("UNCHECKED_CAST")
                    cont.resume(obj as T)
                }
            }
        })
    }
}

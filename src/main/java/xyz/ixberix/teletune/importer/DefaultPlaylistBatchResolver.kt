/*
 * Imports the selected entries of an external playlist into a newly created local playlist by
 * matching each entry to a Telegram audio track, and reports progress as a flow of import states.
 * For each item, resolveAndImport first tries tracks the bot has already sent, then a TDLib audio
 * search of the bot chat (artist plus title, then title alone), then a live query to the bot with
 * polling and an optional button click. Every stage passes its candidates through
 * findBestCandidate, which ranks them with scoreCandidate's token, substring and duration rules.
 * Matched tracks are downloaded and retained offline when needed, then added to the playlist.
 * Unmatched items are collected for the final Completed state, and the engine's offline view is
 * resynced once the loop ends.
 */
package xyz.ixberix.teletune.importer

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi
import xyz.ixberix.teletune.data.RoomMusicLibrary
import xyz.ixberix.teletune.domain.BotButtonItem
import xyz.ixberix.teletune.domain.BotMessageItem
import xyz.ixberix.teletune.domain.ExternalPlaylistItem
import xyz.ixberix.teletune.domain.PlaylistImportState
import xyz.ixberix.teletune.domain.Track
import xyz.ixberix.teletune.search.MetadataEnricher
import xyz.ixberix.teletune.telegram.TdLibEngine

/**
 * Default implementation of the bulk music resolution and import engine.
 * Features:
 * 1. Token-overlap and substring fuzzy match scoring engine.
 * 2. Integration with Telegram bot conversation tracking and button clicking.
 * 3. Configurable pacing delay between imported items.
 * 4. Downloaded audios of resolved tracks are retained in the local offline library.
 */
class DefaultPlaylistBatchResolver(
    private val downloadAndRetain: (suspend (Track) -> Track?)? = null
) : PlaylistBatchResolver {

    /**
     * Tokens that tokenize drops, so common connective words and tags such as feat, remix or
     * official never count towards title, artist or button overlap.
     */
    private val stopWords = setOf(
        "the", "a", "an", "and", "or", "in", "on", "at", "to", "for", "of", "with", "by", "from", "feat", "ft", "featuring",
        "remix", "version", "edit", "mix", "deluxe", "official", "audio", "video", "di", "da", "con", "su", "per", "tra",
        "fra", "il", "lo", "la", "i", "gli", "le", "un", "uno", "una", "de", "en", "el", "los", "las", "y", "o"
    )

    /**
     * A cold flow: nothing runs until it is collected, and each collection creates a new playlist.
     * It emits an Error and stops when no item is selected. Otherwise it emits one Importing state
     * before the loop, one per item, and finally Completed, all on Dispatchers.IO. pacingDelayMs
     * is used both between items and as the minimum wait after a bot button click.
     */
    override fun resolveAndImport(
        playlistName: String,
        playlistColorHex: String,
        items: List<ExternalPlaylistItem>,
        library: RoomMusicLibrary,
        engine: TdLibEngine,
        pacingDelayMs: Long
    ): Flow<PlaylistImportState> = flow {
        // Only selected items are processed, and every total and progress value uses this filtered
        // count.
        val selectedItems = items.filter { it.isSelected }
        if (selectedItems.isEmpty()) {
            emit(PlaylistImportState.Error("Nessun brano selezionato per l'importazione."))
            return@flow
        }

        // A blank name falls back to a default. The playlist is created before any matching, so it
        // exists even when no item matches.
        val cleanName = playlistName.trim().ifBlank { "Nuova Playlist" }
        val entity = library.createPlaylist(cleanName, playlistColorHex)
        val successfulTracks = mutableListOf<Track>()
        val missingItems = mutableListOf<ExternalPlaylistItem>()

        // first() cannot throw here because the empty case has already returned.
        emit(
            PlaylistImportState.Importing(
                playlistId = entity.id,
                playlistName = entity.name,
                totalSelected = selectedItems.size,
                processedIndex = 0,
                currentTrackTitle = selectedItems.first().title,
                matchedTracksCount = 0,
                unmatchedTracksCount = 0,
                progressRatio = 0f
            )
        )

        // Both values are read once before the loop. A null or 0 chat id skips the search and
        // bot-query stages for every item.
        val botChatId = engine.botChatId.value
        val client = engine.client
        for ((index, item) in selectedItems.withIndex()) {
            // processedIndex is 1-based, but progressRatio uses the 0-based index, so the ratio
            // reflects the items finished before this one. For example, the third of 4 items emits
            // processedIndex 3 and ratio 0.5. The matched and unmatched counts also exclude the
            // current item.
            emit(
                PlaylistImportState.Importing(
                    playlistId = entity.id,
                    playlistName = entity.name,
                    totalSelected = selectedItems.size,
                    processedIndex = index + 1,
                    currentTrackTitle = "${item.artist} - ${item.title}",
                    matchedTracksCount = successfulTracks.size,
                    unmatchedTracksCount = missingItems.size,
                    progressRatio = index.toFloat() / selectedItems.size.toFloat()
                )
            )

            // 1. Resolve item to a Telegram track
            var resolved: Track? = null

            // a) Check the tracks already received from the bot
            val localMatched = findBestCandidate(engine.botTracks.value, item, minScore = 75)
            // A track already received from the bot wins outright when it scores at least 75. The
            // remote stages run only when no such track exists.
            if (localMatched != null) {
                resolved = localMatched
            } else if (botChatId != null && botChatId != 0L) {
                // resolved is only set by a stage that returned a match, and later stages run only
                // while it is still null. An exception therefore means no stage matched, and the
                // item ends up unmatched.
                try {
                    // b) Search Telegram chat history via TDLib (SearchChatMessages)
                    val botName = "${item.artist} ${item.title}".trim()
                    // Searches the bot chat's audio messages for "artist title" and keeps only
                    // candidates scoring 75 or more.
                    val tgSearchResults = searchChatAudio(client, botChatId, botName)
                    resolved = findBestCandidate(tgSearchResults, item, minScore = 75)

                    if (resolved == null) {
                        // try with just the song title if artist failed
                        val titleOnlySearchResults = searchChatAudio(client, botChatId, item.title.trim())
                        // Fallback search with the title alone, for chats where the artist is
                        // missing or spelled differently.
                        resolved = findBestCandidate(titleOnlySearchResults, item, minScore = 75)
                    }

                    // c) Query Bot via interactive chat query and clicking
                    if (resolved == null) {
                        // Last resort: asks the bot directly. This can take several seconds per
                        // item.
                        resolved = queryBotAndResolveTrack(engine, item, pacingDelayMs)
                    }
                } catch (e: Exception) {
                    // ignore and keep the current result
                }
            }

            if (resolved != null) {
                var finalTrack = resolved
                // Download audio and retain it in the offline library
                if (!library.isAvailableOffline(finalTrack)) {
                    // Downloading is attempted only for tracks not already offline that carry a
                    // Telegram file id. Otherwise the track is added as it is.
                    val fileId = finalTrack.telegramFileId
                    if (fileId != null) {
                        try {
                            // An injected downloader replaces the built-in path entirely. A null
                            // result from it keeps the remote track unchanged.
                            val customDownloader = downloadAndRetain
                            if (customDownloader != null) {
                                val enriched = customDownloader(finalTrack)
                                if (enriched != null) {
                                    finalTrack = enriched
                                }
                            } else {
                                // The built-in path waits up to 25 s for the file. If the file
                                // exists, it enriches the metadata and replaces the track with the
                                // one returned by library.retain.
                                val downloadedFile = engine.downloadAudioAsync(
                                    fileId = fileId,
                                    track = finalTrack,
                                    timeoutMs = 25000L
                                )
                                if (downloadedFile != null && downloadedFile.exists()) {
                                    val enriched = MetadataEnricher.enrich(finalTrack)
                                    finalTrack = library.retain(enriched, downloadedFile.absolutePath)
                                }
                            }
                        } catch (e: Exception) {
                            // failed to download or retain, proceed as non-offline
                        }
                    }
                }

                // The track counts as matched and is added even when the download failed, so a
                // matched track is not necessarily available offline.
                successfulTracks.add(finalTrack)
                library.addTrackToPlaylist(entity.id, finalTrack)
            } else {
                missingItems.add(item)
            }

            // Pacing delay between items
            if (index < selectedItems.size - 1) {
                // Pauses only between items, never after the last one.
                delay(pacingDelayMs)
            }
        }

        // Sync the engine with the tracks available offline
        try {
            // Every offline track is filtered again through isAvailableOffline before the engine
            // is synced. A failure here still lets Completed be emitted.
            val offlines = library.getAllOffline()
            engine.syncWithOfflineLibrary(offlines.filter { library.isAvailableOffline(it) })
        } catch (e: Exception) {
            // ignore sync errors
        }

        // importedTracks holds the retained copies where a download succeeded, and the remote
        // tracks otherwise.
        emit(
            PlaylistImportState.Completed(
                playlistId = entity.id,
                playlistName = entity.name,
                totalRequested = selectedItems.size,
                importedTracks = successfulTracks,
                unmatchedTracks = missingItems
            )
        )
    }.flowOn(Dispatchers.IO)

    /**
     * Helper to query bot and click on the result buttons.
     */
    private suspend fun queryBotAndResolveTrack(
        engine: TdLibEngine,
        item: ExternalPlaylistItem,
        pacingDelayMs: Long
    ): Track? {
        // Baselines taken before sending, so that only tracks and messages arriving after the
        // query are considered. The baseline message id is taken from the first entry of
        // botMessages.
        val initialTrackCount = engine.botTracks.value.size
        val initialLastMessageId = engine.botMessages.value.firstOrNull()?.messageId ?: 0L

        // Send query to the bot
        val query = "${item.artist} ${item.title}".trim()
        engine.sendMessageToBot(query)

        // Poll for changes in bot tracks or bot messages for up to 4 seconds
        var clickedButton = false
        // Only the 250 ms ticks count towards the 4 s timeout. A click's extra wait lengthens the
        // real time: with pacingDelayMs 1000 and one click, the loop can run about 5 s.
        var totalWaited = 0L
        val checkIntervalMs = 250L
        val timeoutMs = 4000L

        while (true) {
            delay(checkIntervalMs)
            totalWaited += checkIntervalMs

            // Check tracks first
            val currentTracks = engine.botTracks.value
            // Scores the first (growth + 3) entries at threshold 70. For example, if the list grew
            // from 10 to 12, the first 5 tracks are checked.
            if (currentTracks.size > initialTrackCount) {
                // Check if one of the new tracks matches
                val candidates = currentTracks.take(currentTracks.size - initialTrackCount + 3)
                val matched = findBestCandidate(candidates, item, minScore = 70)
                if (matched != null) {
                    return matched
                }
            }

            // Check messages for buttons to click, at most one click per query
            if (!clickedButton) {
                val currentMessages = engine.botMessages.value
                // Only incoming messages whose id is larger than the baseline count as new.
                val newMessages = currentMessages.filter { it.messageId > initialLastMessageId && !it.isOutgoing }
                for (msg in newMessages) {
                    if (msg.buttons.isNotEmpty()) {
                        // Find the best button match using token overlap
                        val bestBtn = selectBestBotButton(msg, item)
                        // A button without callback data cannot be clicked, so the scan moves on
                        // to the next message.
                        if (bestBtn != null && bestBtn.data != null) {
                            engine.sendCallbackQuery(msg.messageId, bestBtn.data)
                            // Give the bot time to answer the click; this wait does not count towards the timeout
                            delay(maxOf(pacingDelayMs, 800L))
                            // Set so that later ticks stop looking for buttons. The break also
                            // skips any remaining new messages.
                            clickedButton = true
                            break
                        }
                    }
                }
            }

            // On timeout, run a general fuzzy match on the latest tracks pushed to botTracks
            if (totalWaited >= timeoutMs) {
                // On timeout, the first 15 tracks are scored at threshold 70, and null is returned
                // if none pass.
                return findBestCandidate(engine.botTracks.value.take(15), item, minScore = 70)
            }
        }
    }

    /**
     * Flattens the button rows and picks the button sharing the most target tokens. A target token
     * counts once if any button token contains it or is contained in it. maxByOrNull keeps the
     * first button among ties, so with zero overlap everywhere the first button is chosen. For
     * example, target "Queen Bohemian Rhapsody" against button "Bohemian Rhapsody - Queen" gives
     * an overlap of 3.
     */
    private fun selectBestBotButton(msg: BotMessageItem, target: ExternalPlaylistItem): BotButtonItem? {
        val allBtns = msg.buttons.flatten()
        if (allBtns.isEmpty()) return null

        val targetTokens = tokenize("${target.artist} ${target.title}")
        return allBtns.maxByOrNull { btn ->
            val btnTokens = tokenize(btn.text)
            var overlap = 0
            for (t in targetTokens) {
                if (btnTokens.any { it.contains(t) || t.contains(it) }) {
                    overlap++
                }
            }
            overlap
        } ?: allBtns.firstOrNull()
    }

    /**
     * Returns the highest-scoring candidate whose score reaches [minScore], or null if there is none.
     */
    fun findBestCandidate(
        candidates: List<Track>,
        target: ExternalPlaylistItem,
        minScore: Int = 75
    ): Track? {
        // Each candidate is scored once. Among candidates at or above minScore, maxByOrNull
        // returns the earliest one with the top score.
        if (candidates.isEmpty()) return null

        val scored = candidates.mapNotNull { candidate ->
            val score = scoreCandidate(candidate, target)
            if (score >= minScore) candidate to score else null
        }

        return scored.maxByOrNull { it.second }?.first
    }

    override fun scoreCandidate(candidate: Track, target: ExternalPlaylistItem): Int {
        // Titles and artists are cleaned before any comparison. For example, "Song (Live) feat.
        // X.mp3" becomes "Song".
        val cTitleRaw = cleanTrackString(candidate.title)
        val tTitleRaw = cleanTrackString(target.title)
        // A null candidate artist is treated as empty, which disables the exact and substring
        // artist checks.
        val cArtistRaw = cleanTrackString(candidate.artist ?: "")
        val tArtistRaw = cleanTrackString(target.artist)

        val cTitleTokens = tokenize(cTitleRaw)
        val tTitleTokens = tokenize(tTitleRaw)
        val cArtistTokens = tokenize(cArtistRaw)
        val tArtistTokens = tokenize(tArtistRaw)

        // 1. Exact & Substring Match for Title
        val isExactTitle = cTitleRaw.equals(tTitleRaw, ignoreCase = true)
        val isSubstringTitle = isSubstringMatch(cTitleRaw, tTitleRaw)

        var titleOverlapCount = 0
        if (tTitleTokens.isNotEmpty()) {
            // Counts candidate title tokens that equal a target token, or contain or are contained
            // in one when the contained token is longer than 3 characters. Each candidate token
            // counts at most once, so repeated candidate tokens can push the factor above 1.
            for (ct in cTitleTokens) {
                for (tt in tTitleTokens) {
                    if (ct == tt || (ct.length > 3 && tt.contains(ct)) || (tt.length > 3 && ct.contains(tt))) {
                        titleOverlapCount++
                        break
                    }
                }
            }
        }

        // For example, target "Bohemian Rhapsody" against candidate "Bohemian Rhapsody Remastered"
        // gives overlap 2 of 2, factor 1.0, so the title matches.
        val overlapFactor = if (tTitleTokens.isEmpty()) 0f else titleOverlapCount.toFloat() / tTitleTokens.size.toFloat()
        val titleMatched = isExactTitle || isSubstringTitle || overlapFactor >= 0.75f

        // 2. Exact & Substring Match for Artist
        val isExactArtist = cArtistRaw.isNotEmpty() && tArtistRaw.isNotEmpty() && cArtistRaw.equals(tArtistRaw, ignoreCase = true)
        val isSubstringArtist = cArtistRaw.isNotEmpty() && tArtistRaw.isNotEmpty() && isSubstringMatch(cArtistRaw, tArtistRaw)
        // Covers uploads that put the artist in the title, such as candidate title "Queen -
        // Bohemian Rhapsody" with performer "Telegram".
        val isTitleContainsTargetArtist = tArtistRaw.isNotEmpty() && cTitleRaw.contains(tArtistRaw, ignoreCase = true)

        var artistOverlapCount = 0
        if (tArtistTokens.isNotEmpty()) {
            // Target artist tokens are matched against both the candidate's artist and title
            // tokens, under the same rule as the title overlap.
            val allCandidateTokens = cArtistTokens + cTitleTokens
            for (ct in allCandidateTokens) {
                for (tt in tArtistTokens) {
                    if (ct == tt || (ct.length > 3 && tt.contains(ct)) || (tt.length > 3 && ct.contains(tt))) {
                        artistOverlapCount++
                        break
                    }
                }
            }
        }

        val artistOverlapFactor = if (tArtistTokens.isEmpty()) 0f else artistOverlapCount.toFloat() / tArtistTokens.size.toFloat()
        val artistMatched = isExactArtist || isSubstringArtist || isTitleContainsTargetArtist || artistOverlapFactor >= 0.75f

        // 3. Duration proximity check
        val cDuration = candidate.durationSeconds
        val tDuration = target.durationSeconds
        // Durations are compared only when both are known and positive. Otherwise no duration
        // bonus or penalty applies.
        val durationDelta = if (cDuration != null && tDuration != null && cDuration > 0 && tDuration > 0) {
            abs(cDuration - tDuration)
        } else {
            null
        }
        val durationMatched = durationDelta != null && durationDelta <= 10L
        
        // Matrix check
        if (!titleMatched && !artistMatched) {
            // A candidate matching neither title nor artist always scores 0.
            return 0
        }
        
        var baseScore = 0
        // When both match, the base is 100, or 120 for an exact title, and an exact artist adds
        // 10. Then a delta of at most 5 s adds 25, at most 15 adds 15, at most 30 adds 5, 31 to 60
        // adds nothing, and over 60 subtracts 30. For example, exact title, exact artist and delta
        // 3 give 155, while an inexact title with delta 90 gives 70, which passes 70 but not 75.
        if (titleMatched && artistMatched) {
            baseScore = if (isExactTitle) 120 else 100
            if (isExactArtist) baseScore += 10
            
            // duration bonus or penalty scale
            if (durationDelta != null) {
                if (durationDelta <= 5) baseScore += 25
                else if (durationDelta <= 15) baseScore += 15
                else if (durationDelta <= 30) baseScore += 5
                else if (durationDelta > 60) baseScore -= 30
            }
        } else if (titleMatched && durationMatched) {
            // Scenario: Title and duration match but artist doesn't match candidate or target.
            if (isExactTitle) baseScore = 95 else baseScore = 80
        } else if (titleMatched) {
            // A title match with no artist or duration support scores 50 or 30. That is below both
            // thresholds used here, so such candidates are never selected.
            baseScore = if (isExactTitle) 50 else 30
        } else if (artistMatched) {
            // An artist-only match scores 20, which is also never enough to be selected.
            baseScore = 20
        }
        
        // Apply live version and remix penalties
        val targetHasLive = tTitleRaw.contains("live", ignoreCase = true)
        val candidateHasLive = cTitleRaw.contains("live", ignoreCase = true)
        // The checks run on cleaned titles. A candidate such as "Song Live at Wembley" against
        // target "Song" loses 20.
        if (!targetHasLive && candidateHasLive) {
            baseScore -= 20
        }
        
        val targetHasRemix = tTitleRaw.contains("remix", ignoreCase = true)
        val candidateHasRemix = cTitleRaw.contains("remix", ignoreCase = true)
        // Stacks with the live penalty. For example, a both-matched base of 100 with both
        // penalties drops to 60 and fails either threshold.
        if (!targetHasRemix && candidateHasRemix) {
            baseScore -= 20
        }
        
        // Floored at 0, so penalties never make the score negative.
        return max(0, baseScore)
    }
    
    /**
     * Case-insensitive containment in either direction, rejected when the shorter string is under
     * 60% of the longer. For example, "yesterday" (9) inside "yesterday remastered" (20) gives
     * 0.45 and does not count.
     */
    private fun isSubstringMatch(s1: String, s2: String): Boolean {
        if (s1.isBlank() || s2.isBlank()) return false
        val low1 = s1.lowercase()
        val low2 = s2.lowercase()
        val isContained = low1.contains(low2) || low2.contains(low1)
        if (!isContained) return false
        
        // Require the shorter string to be at least 60% as long as the longer one
        val minLen = min(low1.length, low2.length)
        val maxLen = max(low1.length, low2.length)
        val ratio = minLen.toFloat() / maxLen.toFloat()
        return ratio >= 0.60f
    }

    /**
     * Splits lowercased text on runs of anything other than letters and decimal digits, and keeps
     * tokens of at least 2 characters that are not stop words. For example, "AC/DC - T.N.T."
     * yields ["ac", "dc"].
     */
    private fun tokenize(text: String): List<String> {
        val cleanRegex = Regex("[^\\p{L}\\p{Nd}]+")
        return cleanRegex.split(text.lowercase())
            .filter { it.length >= 2 && it !in stopWords }
    }

    /**
     * Bracket removal is non-greedy, so each bracketed group is removed separately. "feat." or
     * "ft." as a word cuts everything after it, extensions included.
     */
    private fun cleanTrackString(input: String): String {
        return input
            .replace(Regex("\\[.*?\\]|\\(.*?\\)|\\.mp3|\\.m4a|\\.flac|\\bfeat\\..*|\\bft\\..*", RegexOption.IGNORE_CASE), "")
            .trim()
    }

    // Functional helper to search chat history for audio with query
    private suspend fun searchChatAudio(client: Client, chatId: Long, query: String): List<Track> {
        // Requests audio-filtered messages in the chat matching the query, up to 20. A null
        // message array yields an empty list, and a TDLib error propagates as an exception from
        // sendAsync.
        return withContext(Dispatchers.IO) {
            val filter = TdApi.SearchMessagesFilterAudio()
            val search = TdApi.SearchChatMessages(chatId, null, query, null, 0, 0, 20, filter)
            val result = client.sendAsync(search)
            result.messages?.filterNotNull()?.mapNotNull { msg ->
                mapAudioMessage(msg)
            } ?: emptyList()
        }
    }

    /**
     * Non-audio messages map to null and are dropped. The title falls back to the file name and
     * then to a fixed default, and the artist falls back to a fixed default. localId is derived
     * from the chat and message ids, so the same message always maps to the same id. A null file
     * id leaves the track without a download during import.
     */
    private fun mapAudioMessage(msg: TdApi.Message): Track? {
        val audioContent = msg.content as? TdApi.MessageAudio ?: return null
        val audio = audioContent.audio ?: return null
        val title = audio.title?.takeIf { it.isNotBlank() }?.trim()
            ?: audio.fileName?.takeIf { it.isNotBlank() }?.trim()
            ?: "Traccia Audio"
        val artist = audio.performer?.trim()?.takeIf { it.isNotBlank() } ?: "Telegram"
        
        return Track(
            localId = "tg_${msg.chatId}_${msg.id}",
            provider = "Telegram",
            title = title,
            artist = artist,
            durationSeconds = audio.duration.toLong(),
            mimeType = audio.mimeType,
            null,
            availableOffline = false,
            telegramChatId = msg.chatId,
            telegramMessageId = msg.id,
            telegramFileId = audio.audio?.id,
            fileSizeBytes = audio.audio?.size?.toLong()
        )
    }

    // Sends a TDLib request and suspends until its result arrives
    private suspend fun <T : TdApi.Object> Client.sendAsync(query: TdApi.Function<T>): T {
        // Bridges TDLib's callback to a coroutine. A TdApi.Error resumes with an
        // IllegalStateException carrying its code and message, and any other result is cast
        // unchecked to T.
        return suspendCancellableCoroutine { continuation ->
            send(query, object : Client.ResultHandler {
                override fun onResult(obj: TdApi.Object?) {
                    if (obj is TdApi.Error) {
                        continuation.resumeWithException(IllegalStateException("TDLib error ${obj.code}: ${obj.message}"))
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        continuation.resume(obj as T)
                    }
                }
            })
        }
    }
}

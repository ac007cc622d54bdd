package xyz.ixberix.teletune.search

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.text.Regex
import kotlin.text.RegexOption
import xyz.ixberix.teletune.domain.Track

private val bracketsRegex = Regex("")
private val featRegex = Regex("\\b(feat|ft|featuring)\\b.*", RegexOption.IGNORE_CASE)
private val extensionRegex = Regex("", RegexOption.IGNORE_CASE)
private val accentsRegex = Regex("\\p{InCombiningDiacriticalMarks}+")
private val nonAlnumRegex = Regex("")
private val numericRegex = Regex("")

/** Parole "passepartout" tipiche di messaggi vocali / tracks senza tag utili. */
private val genericTokens = setOf(
    "audio", "track", "traccia", "", "voice", "", "", "rec", "recording", "registrazione",
    "documento", "untitled", "unknown", "sconosciuto", "file", "nota", "vocale", "messaggio",
    "whatsapp", "new", "", "", "ogg", "opus", "flac", "wav", "",
)

/** Normalizza una stringa per il confronto fuzzy (titolo o artista). */
fun normalizeForMatch(input: String): String {
    fun clean(s: String, removeBrackets: Boolean): String {
        val trimmed = s.trim()
        var cleaned = extensionRegex.replace(trimmed, "")
        if (removeBrackets) {
            cleaned = bracketsRegex.replace(cleaned, " ")
        }
        cleaned = cleaned.replace(featRegex, " ")
        val decomposed = Normalizer.normalize(cleaned, Normalizer.Form.NFD)
        val lower = decomposed
            .replace(accentsRegex, "")
            .lowercase(Locale.ROOT)
        return lower
            .replace(nonAlnumRegex, " ")
            .trim()
    }
    val normalized = clean(input, true)
    return if (normalized.isEmpty()) clean(input, false) else normalized
}

/** Determina se il titolo è composto solo da parole generiche o numeri. */
fun isPlaceholderTitle(title: String): Boolean {
    val clean = normalizeForMatch(title)
    val tokens = clean.split(' ').filter { it.isNotEmpty() }
    if (tokens.isEmpty()) return true
    
    return tokens.all {
        it in genericTokens ||
            it.matches(numericRegex)
    }
}

fun textSimilarity(a: String, b: String): Double {
    val ta = normalizeForMatch(a).split(' ').filter { it.isNotEmpty() }.toSet()
    val tb = normalizeForMatch(b).split(' ').filter { it.isNotEmpty() }.toSet()
    if (ta.isEmpty() || tb.isEmpty()) return 0.0
    if (ta == tb) return 1.0
    
    val shared = ta.intersect(tb).size.toDouble()
    val base = (2.0 * shared) / (ta.size + tb.size)
    
    if (shared == kotlin.math.min(ta.size, tb.size).toDouble()) {
        return kotlin.math.max(base, SUBSET_SIMILARITY)
    }
    return base
}

private const val ARTIST_WEIGHT = 0.4
const val MIN_TITLE_SIMILARITY = 0.6
const val SCORE_THRESHOLD = 0.75
private const val SUBSET_SIMILARITY = 0.8
const val TITLE_ONLY_SIMILARITY_THRESHOLD = 0.90
private const val TITLE_WEIGHT = 0.6

fun durationAdjustment(trackSeconds: Long?, candidateSeconds: Long?): Double {
    if (trackSeconds == null || candidateSeconds == null || trackSeconds <= 0 || candidateSeconds <= 0) {
        return 0.0
    }
    val delta = abs(trackSeconds - candidateSeconds)
    return when {
        delta <= 5L -> 0.1
        delta <= 15L -> 0.0
        delta <= 30L -> -0.1
        else -> -0.25
    }
}

/** Ritorna il punteggio oppure `null` se scartato completamente. */
fun scoreCandidate(track: Track, candidate: MetadataCandidate): Double? {
    val tSim = textSimilarity(track.title, candidate.title)
    if (tSim < MIN_TITLE_SIMILARITY) return null
    
    val durAdj = durationAdjustment(track.durationSeconds, candidate.durationSeconds)
    val trackArtist = track.artist
    
    if (trackArtist.isNullOrBlank()) {
        if (tSim < TITLE_ONLY_SIMILARITY_THRESHOLD) return null
        return tSim + durAdj
    }
    
    val aSim = candidate.artist?.let { textSimilarity(trackArtist, it) } ?: 0.0
    return (TITLE_WEIGHT * tSim) + (ARTIST_WEIGHT * aSim) + durAdj
}

/** Fra tutti i candidati sceglie il migliore (o `null` se nessuno supera la soglia). */
fun pickBestCandidate(track: Track, candidates: List<MetadataCandidate>): MetadataCandidate? {
    return candidates
        .mapNotNull { candidate ->
            val score = scoreCandidate(track, candidate)
            if (score != null) candidate to score else null
        }
        .filter { (_, score) -> score >= SCORE_THRESHOLD }
        .maxByOrNull { it.second }
        ?.first
}

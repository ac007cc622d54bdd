/*
 * Fetches playlist metadata from a URL and reports the outcome through Compose state and toasts.
 * isExtractingUrl stays true while extraction runs. A result with tracks is stored in
 * extractedMetadata and closes the import-URL dialog. An empty result or a thrown exception only
 * shows a toast and leaves the dialog open.
 */
package xyz.ixberix.teletune.ui.screens.playlists

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import xyz.ixberix.teletune.domain.ExternalPlaylistMetadata
import xyz.ixberix.teletune.importer.CompositePlaylistExtractor

internal class UrlExtractionTask(
    private val playlistExtractor: CompositePlaylistExtractor,
    private val url: String,
    private val context: Context,
    private val isExtractingUrl: MutableState<Boolean>,
    private val extractedMetadata: MutableState<ExternalPlaylistMetadata?>,
    private val showImportUrlDialog: MutableState<Boolean>,
) {

    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        isExtractingUrl.value = true
        try {
            val metadata = playlistExtractor.extract(url)
            if (metadata.tracks.isEmpty()) {
                Toast
                    .makeText(context, "Nessun brano trovato nella playlist.", Toast.LENGTH_SHORT)
                    .show()
            } else {
                extractedMetadata.value = metadata
                showImportUrlDialog.value = false
            }
        } catch (e: Exception) {
            Toast
                .makeText(context, e.message ?: "Errore durante l'estrazione", Toast.LENGTH_LONG)
                .show()
        } finally {
            // Clearing the flag in finally resets the busy indicator after success, an empty
            // result and an error alike.
            isExtractingUrl.value = false
        }
    }
}

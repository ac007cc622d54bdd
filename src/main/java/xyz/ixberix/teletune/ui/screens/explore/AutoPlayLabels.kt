/*
 * Two labels for the two auto-play modes of Explore. Each label turns bold when
 * state.autoPlayEnabled matches its own mode, so for any state exactly one of the pair is bold.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun AutoPlayOnLabel(state: ExploreUiState) {
    Text(
        "Ascolto automatico",
        modifier = Modifier.padding(12.dp),
        textAlign = TextAlign.Center,
        fontWeight = if (state.autoPlayEnabled) FontWeight.Bold else FontWeight.Normal,
    )
}

/**
 * Bold exactly when auto-play is off, the reverse of the label above.
 */
@Composable
internal fun AutoPlayOffLabel(state: ExploreUiState) {
    Text(
        "Chat con il bot",
        modifier = Modifier.padding(12.dp),
        textAlign = TextAlign.Center,
        fontWeight = if (!state.autoPlayEnabled) FontWeight.Bold else FontWeight.Normal,
    )
}

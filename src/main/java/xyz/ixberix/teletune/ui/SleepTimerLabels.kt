package xyz.ixberix.teletune.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ExtendLabel() {
    Text("+5 min")
}

@Composable
internal fun CancelTimerLabel() {
    Text("Annulla timer")
}

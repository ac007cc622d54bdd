package xyz.ixberix.teletune.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ExtendLabel4() {
    Text("+5 min")
}

@Composable
internal fun CancelLabel5() {
    Text("Annulla timer")
}

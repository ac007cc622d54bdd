/*
 * Drives Telegram sign-in as a view of AuthViewModel: it collects the model's UI state, picks what
 * to draw from state.authState, and sends every edit and button press back to the model as a call.
 * The steps follow that state: a spinner with a retry while starting or logging out, the phone
 * entry with a country picker, the code entry, the password entry, and a spinner once ready. Any
 * error message is shown below whichever step is current. The country dialog sits outside the step
 * content, so it can open over it.
 */
package xyz.ixberix.teletune.ui.screens.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import xyz.ixberix.teletune.telegram.TdLibEngine.AuthState
import xyz.ixberix.teletune.ui.CountryCodes

/** Telegram sign-in: phone number with its country, the code Telegram sends, then the 2FA password. */
@Composable
fun AuthScreen(viewModel: AuthViewModel) {
    // Collected as Compose state, so each new value from the view model recomposes the screen.
    val state by viewModel.uiState.collectAsState()
    // While no country is chosen, the default from CountryCodes is both shown on the button and
    // used as the dial code on submit.
    val country = state.selectedCountry ?: CountryCodes.getDefault()
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("TeleTune", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        when (val auth = state.authState) {
            AuthState.Starting, AuthState.LoggingOut -> {
                CircularProgressIndicator()
                Text("Connessione a Telegram…")
                // Lets the user restart the engine if connecting stays stuck in this state.
                TextButton(onClick = viewModel::restartTdLib) { Text("Riprova") }
            }
            AuthState.WaitPhoneNumber -> {
                Text("Accedi con il tuo numero di Telegram")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { viewModel.onShowCountryPickerChange(true) }, modifier = Modifier.heightIn(min = 56.dp)) {
                        Text("${country.isoCode} ${country.dialCode}")
                    }
                    OutlinedTextField(
                        value = state.localPhoneNumber,
                        onValueChange = viewModel::onPhoneNumberChange,
                        label = { Text("Numero di telefono") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                }
                // The dial code goes to the view model as a separate argument. The button needs at
                // least four digit characters, and other characters don't count: "12 34" enables
                // it, but "+39 1" has only three digits and does not.
                Button(
                    onClick = { viewModel.submitPhone(country.dialCode) },
                    enabled = state.localPhoneNumber.count { it.isDigit() } >= 4,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Continua") }
            }
            AuthState.WaitCode -> {
                Text("Inserisci il codice che Telegram ti ha inviato")
                OutlinedTextField(
                    value = state.code,
                    onValueChange = viewModel::onCodeChange,
                    label = { Text("Codice") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // Resending and changing the number are both left entirely to the view model.
                TextButton(onClick = viewModel::resendCode) { Text("Invia di nuovo il codice") }
                TextButton(onClick = viewModel::resetAuthFlow) { Text("Cambia numero") }
            }
            is AuthState.WaitPassword -> {
                Text("Il tuo account ha la verifica in due passaggi")
                OutlinedTextField(
                    value = state.password,
                    onValueChange = viewModel::onPasswordChange,
                    label = { Text(auth.hint?.takeIf { it.isNotBlank() }?.let { "Password ($it)" } ?: "Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // submitPassword takes no argument, so the view model submits the password it
                // holds; the button stays disabled until that password has a non-blank character.
                Button(onClick = viewModel::submitPassword, enabled = state.password.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                    Text("Accedi")
                }
                TextButton(onClick = viewModel::resetAuthFlow) { Text("Cambia numero") }
            }
            // Ready shows only a spinner; this screen offers no action in that state.
            AuthState.Ready -> CircularProgressIndicator()
        }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // Placed outside the Column, so it depends only on showCountryPicker and not on the auth step.
    if (state.showCountryPicker) {
        AlertDialog(
            onDismissRequest = { viewModel.onShowCountryPickerChange(false) },
            title = { Text("Paese") },
            text = {
                LazyColumn {
                    items(CountryCodes.ALL) { code ->
                        Text(
                            "${code.name} ${code.dialCode}",
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The choice is stored first and the dialog closed after;
                                // dismissing or tapping the close button only closes it.
                                viewModel.onCountrySelected(code)
                                viewModel.onShowCountryPickerChange(false)
                            }.padding(vertical = 10.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.onShowCountryPickerChange(false) }) { Text("Chiudi") } },
        )
    }
}

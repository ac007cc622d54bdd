/*
 * Keeps the login screen's state in one StateFlow that mixes two engine streams, collected from
 * init, with fields the user edits through the change handlers. Input handlers filter the text
 * before storing it. The submit methods read the stored values and pass phone, code or password to
 * the engine, which reports progress back through its state flow. Factory builds the view model
 * around a given engine.
 */
package xyz.ixberix.teletune.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.ixberix.teletune.telegram.TdLibEngine
import xyz.ixberix.teletune.ui.CountryCode

class AuthViewModel(
    private val engine: TdLibEngine
) : ViewModel() {

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Each engine emission replaces only authState, so fields the user has typed survive;
            // collection lasts as long as viewModelScope.
            engine.state.collect { authState ->
                _uiState.update { it.copy(authState = authState) }
            }
        }
        viewModelScope.launch {
            engine.authErrorMessage.collect { error ->
                _uiState.update { it.copy(errorMessage = error) }
            }
        }
    }

    fun onCountrySelected(country: CountryCode) {
        _uiState.update { it.copy(selectedCountry = country) }
    }

    fun onShowCountryPickerChange(show: Boolean) {
        _uiState.update { it.copy(showCountryPicker = show) }
    }

    fun onPhoneNumberChange(phone: String) {
        // Keeps spaces and hyphens for readable formatting; submitPhone strips them again before
        // building the number.
        val filtered = phone.filter { it.isDigit() || it == ' ' || it == '-' }
        _uiState.update { it.copy(localPhoneNumber = filtered) }
    }

    fun onCodeChange(code: String) {
        // Input is cut to five digits and sent as soon as it reaches five, so "12a345" is stored
        // as "12345" and submitted at once.
        val filtered = code.filter { it.isDigit() }.take(5)
        _uiState.update { it.copy(code = filtered) }

        if (filtered.length == 5) {
            submitCode(filtered)
        }
    }

    fun onPasswordChange(password: String) {
        _uiState.update { it.copy(password = password) }
    }

    fun submitPhone(defaultDialCode: String = "+39") {
        val current = _uiState.value
        val localNumber = current.localPhoneNumber.filter { it.isDigit() }
        val currentDialCode = current.selectedCountry?.dialCode ?: defaultDialCode
        // Numbers shorter than four digits are dropped silently, with no error message set.
        if (localNumber.length >= 4) {
            // If the digits already begin with the dial code, only "+" is added: with "+39", the
            // input "39 333 1234" becomes "+393331234", and "3331234" also becomes "+393331234".
            val fullNumber = if (localNumber.startsWith(currentDialCode.removePrefix("+"))) {
                "+$localNumber"
            } else {
                "$currentDialCode$localNumber"
            }
            engine.submitPhone(fullNumber)
        }
    }

    fun submitCode(codeOverride: String? = null) {
        // The digits are filtered again because an override may come in unfiltered; a blank result
        // sends nothing.
        val finalCode = (codeOverride ?: _uiState.value.code).filter { it.isDigit() }
        if (finalCode.isNotBlank()) {
            engine.submitCode(finalCode)
        }
    }

    fun submitPassword() {
        val current = _uiState.value
        if (current.password.isNotBlank()) {
            engine.submitPassword(current.password)
        }
    }

    fun resendCode() {
        engine.resendCode()
    }

    fun resetAuthFlow() {
        engine.resetAuthFlow()
        // Only code and password are cleared, so the phone number and country stay ready to
        // resubmit.
        _uiState.update { it.copy(code = "", password = "") }
    }

    fun restartTdLib() {
        engine.restartTdLib()
    }

    class Factory(private val engine: TdLibEngine) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AuthViewModel(engine) as T
    }
}

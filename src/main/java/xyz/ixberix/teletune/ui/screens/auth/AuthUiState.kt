/*
 * Immutable snapshot of the login screen that combines the engine's auth state with the chosen
 * country, typed phone, code and password, error text and a loading flag.
 */
package xyz.ixberix.teletune.ui.screens.auth

import xyz.ixberix.teletune.telegram.TdLibEngine
import xyz.ixberix.teletune.ui.CountryCode

data class AuthUiState(
    val authState: TdLibEngine.AuthState = TdLibEngine.AuthState.Starting,
    val selectedCountry: CountryCode? = null,
    val showCountryPicker: Boolean = false,
    val localPhoneNumber: String = "",
    val code: String = "",
    val password: String = "",
    val errorMessage: String? = null,
    val isLoading: Boolean = false
)

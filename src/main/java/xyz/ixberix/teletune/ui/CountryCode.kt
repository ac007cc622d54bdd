/*
 * Groups a country's ISO code, dial prefix and display name.
 */
package xyz.ixberix.teletune.ui

data class CountryCode(
    val isoCode: String,
    val dialCode: String,
    val name: String
)

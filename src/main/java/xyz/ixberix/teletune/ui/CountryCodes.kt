/*
 * Supplies a fixed table of country dial prefixes with Italian display names, and picks a default
 * entry from that same table. Callers read ALL directly or call getDefault, which depends on the
 * table still holding an Italian entry.
 */
package xyz.ixberix.teletune.ui

import android.content.Context

object CountryCodes {
    /**
     * Entries stay in the order written here: Italy first, then mostly European countries, so the
     * list is not alphabetical. Dial codes are not unique, since US and CA both map to +1, so look
     * up entries by isoCode rather than dialCode.
     */
    val ALL = listOf(
        CountryCode("IT", "+39", "Italia"),
        CountryCode("US", "+1", "Stati Uniti"),
        CountryCode("GB", "+44", "Regno Unito"),
        CountryCode("DE", "+49", "Germania"),
        CountryCode("FR", "+33", "Francia"),
        CountryCode("ES", "+34", "Spagna"),
        CountryCode("CH", "+41", "Svizzera"),
        CountryCode("AT", "+43", "Austria"),
        CountryCode("BE", "+32", "Belgio"),
        CountryCode("NL", "+31", "Paesi Bassi"),
        CountryCode("PT", "+351", "Portogallo"),
        CountryCode("GR", "+30", "Grecia"),
        CountryCode("PL", "+48", "Polonia"),
        CountryCode("RO", "+40", "Romania"),
        CountryCode("SE", "+46", "Svezia"),
        CountryCode("NO", "+47", "Norvegia"),
        CountryCode("DK", "+45", "Danimarca"),
        CountryCode("FI", "+358", "Finlandia"),
        CountryCode("IE", "+353", "Irlanda"),
        CountryCode("UA", "+380", "Ucraina"),
        CountryCode("AL", "+355", "Albania"),
        CountryCode("SM", "+378", "San Marino"),
        CountryCode("VA", "+379", "Città del Vaticano"),
        CountryCode("CA", "+1", "Canada"),
        CountryCode("AU", "+61", "Australia"),
        CountryCode("BR", "+55", "Brasile"),
        CountryCode("AR", "+54", "Argentina"),
        CountryCode("MX", "+52", "Messico"),
        CountryCode("CL", "+56", "Cile"),
        CountryCode("CO", "+57", "Colombia"),
        CountryCode("JP", "+81", "Giappone"),
        CountryCode("CN", "+86", "Cina"),
        CountryCode("KR", "+82", "Corea del Sud"),
        CountryCode("IN", "+91", "India"),
        CountryCode("TR", "+90", "Turchia"),
        CountryCode("AE", "+971", "Emirati Arabi Uniti"),
        CountryCode("SA", "+966", "Arabia Saudita"),
        CountryCode("EG", "+20", "Egitto"),
        CountryCode("MA", "+212", "Marocco"),
        CountryCode("TN", "+216", "Tunisia"),
        CountryCode("RU", "+7", "Russia"),
        CountryCode("ZA", "+27", "Sudafrica"),
        CountryCode("NZ", "+64", "Nuova Zelanda")
    )

    /**
     * Scans ALL for the entry whose isoCode is "IT" and returns that shared instance. Because
     * first throws NoSuchElementException when nothing matches, removing or renaming the IT entry
     * makes this call fail.
     */
    fun getDefault(context: Context? = null): CountryCode {
        return ALL.first { it.isoCode == "IT" }
    }
}

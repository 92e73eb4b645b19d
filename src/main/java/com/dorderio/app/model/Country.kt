package com.dorderio.app.model

/**
 * A country as the pickers and forms show it: the ISO code (upper case, or a pseudo code such as
 * "O1" for "other", "AP" for Asia/Pacific and "DISABLED" for a plain label row) and the name shown
 * to the user.
 */
data class Country(val code: String, val name: String) {
    /**
     * The name to show for this country, or null when it has none.
     */
    val displayName: String?
        get() = name.ifEmpty { null }

    /** Holds [getAll] (in CountryGetAllLambda.kt, next to the parsing it uses). */
    companion object
}

package utils

import android.app.Activity
import android.widget.EditText
import com.dorderio.app.utilities.isValidEmail
import logging.Logger2
import ui.clearError
import java.util.Locale

/*
 * The feedback form's fields: the e-mail of a user who is not signed in, and the consent to look
 * into the user's project.
 */

/** Clears the e-mail field's error as soon as what the user types is a valid address. */
fun EditText.onEmailChanged() {
    if (text?.toString()?.isValidEmail() == true)
        clearError()
}

/**
 * The countries where consent to look into the user's data has to be given, not taken for
 * granted: the European Economic Area, the United Kingdom and Switzerland (ISO 3166 codes).
 */
private val OPT_IN_COUNTRIES = setOf(
    "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU", "IE", "IT",
    "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK", "IS", "LI", "NO", "GB", "CH"
)

/**
 * True where the consent to look into the user's project starts unchecked on the feedback form:
 * for users in a country whose law asks for consent to be given actively (see
 * [OPT_IN_COUNTRIES]), found from the mobile network or SIM card, else from the device's region.
 */
fun Activity.consentUncheckedByDefault(): Boolean {
    val country = Logger2.networkCountry(this) ?: resources.configuration.locales[0]?.country ?: Locale.getDefault().country

    return country.uppercase(Locale.US) in OPT_IN_COUNTRIES
}

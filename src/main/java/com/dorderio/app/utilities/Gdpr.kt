package com.dorderio.app.utilities

import resources.appContext
import java.util.Locale

/**
 * The countries (ISO codes) whose privacy law (the GDPR, or a law like it) asks for the user's
 * explicit consent: those of the European Union and the European Economic Area, the United Kingdom
 * and Switzerland.
 */
private val GDPR_COUNTRIES = setOf(
    "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
    "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"
)

/** True when this country (an ISO code, any case) asks for the user's explicit consent */
fun String.isGdprCountry(): Boolean = uppercase(Locale.US) in GDPR_COUNTRIES

/**
 * True when the user is where the privacy law asks for explicit consent: by the country a tester
 * set, else the device's network country, else the country of the app's locale.
 */
fun isGdprRegion(): Boolean =
    (countryCodeOverride() ?: appContext.getGdprCountry() ?: userLocale.country).isGdprCountry()

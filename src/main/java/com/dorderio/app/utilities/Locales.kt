@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import resources.appResources
import java.util.Locale

/**
 * The locale of the app's language: the one its resources are shown in, which follows the language
 * the user picked in the app (else the system's).
 */
val userLocale: Locale
    @JvmName("userLocale") get() = appResources.configuration.firstLocale() ?: Locale.getDefault()

/** The locale of the app's language; see [userLocale]. */
fun getUserLocale(): Locale = userLocale

/** The locale of the app's language, as Java callers name it; see [userLocale]. */
val locale: Locale
    get() = userLocale

/** The locale of the device's system language, whatever language the app shows. */
val systemLocale: Locale
    @JvmName("systemLocale") get() = Resources.getSystem().configuration.firstLocale() ?: Locale.getDefault()

/** The locale of the device's system language; see [systemLocale]. */
fun getSystemLocale(): Locale = systemLocale

/**
 * Hands [callback] the language code (ISO 639, in its current form) and the country code (ISO 3166,
 * upper case) of the app's locale; the country falls back to the system's when the app's locale
 * names none.
 */
fun Activity?.resolveLocale(callback: (languageCode: String, countryCode: String) -> Unit) {
    val locale = userLocale
    val language = when (val code = locale.language) {
        "in" -> "id"
        "iw" -> "he"
        "ji" -> "yi"
        else -> code
    }

    callback(language, locale.country.ifEmpty { systemLocale.country }.uppercase(Locale.US))
}

private fun Configuration.firstLocale(): Locale? = ConfigurationCompat.getLocales(this).get(0)

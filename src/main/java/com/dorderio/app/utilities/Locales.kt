@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import com.dorderio.core.util.normalizeLanguage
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
    val language = locale.normalizeLanguage()

    callback(language, locale.country.ifEmpty { systemLocale.country }.uppercase(Locale.US))
}

/**
 * Shows the app in [locale] from now on: the app's resources (and so [userLocale]) and the
 * default locale of formatting take it. Screens open already keep their texts until they are
 * made anew.
 */
@Suppress("DEPRECATION")
fun setAppLocale(locale: Locale) {
    Locale.setDefault(locale)
    val configuration = Configuration(appResources.configuration).apply { setLocale(locale) }
    appResources.updateConfiguration(configuration, appResources.displayMetrics)
}

private fun Configuration.firstLocale(): Locale? = ConfigurationCompat.getLocales(this).get(0)

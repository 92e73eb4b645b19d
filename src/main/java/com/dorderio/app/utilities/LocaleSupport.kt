package com.dorderio.app.utilities

import com.dorderio.core.util.normalizeLanguage
import common.defaultPrefs
import config.AppInfo
import java.util.Locale

/**
 * True when the server supports the language of [locale]: it is among the languages the server
 * last said it supports ("prefsKeySupportedLanguages"), else among [AppInfo.defaultSupportedLanguages].
 */
fun isLocaleSupported(locale: Locale): Boolean {
    val supported = defaultPrefs().getStringSet("prefsKeySupportedLanguages", AppInfo.defaultSupportedLanguages)
        ?: AppInfo.defaultSupportedLanguages
    val language = locale.normalizeLanguage()
    return supported.any { it.equals(language, ignoreCase = true) }
}

/** The locale of the user's language and country: the app's ([userLocale]) */
fun currentCountry(): Locale = userLocale

/** True when the industries can be had in the language of this locale ([isLocaleSupported]) */
val Locale.isIndustriesAvailable: Boolean
    get() = isLocaleSupported(this)

package com.dorderio.core.util

import java.util.Locale

/**
 * The name, in the device's language, of the language or country this code names: a language
 * code ("de") gives the language ("German"), a country code in capitals ("AT") the country
 * ("Austria"). A code that names neither is given back as it is.
 */
fun String.displayName(): String {
    if (isEmpty())
        return this
    val name = if (length == 2 && all { it.isUpperCase() }) Locale("", this).displayCountry else Locale(this).displayLanguage
    return name.ifEmpty { this }
}

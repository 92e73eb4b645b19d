@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import com.dorderio.app.model.UnitFilter
import java.util.Locale

/**
 * The locale of the language this code names (ISO 639, two or three letters) in the country
 * [countryCode] (ISO 3166, two letters; left out when it isn't one); null when this isn't a
 * language code. For example "de" with "AT" gives de_AT.
 */
fun String.parseLocale(countryCode: String?): Locale? {
    val language = trim().lowercase(Locale.US)
    if (language.length !in 2..3 || !language.all { it in 'a'..'z' })
        return null
    val country = countryCode?.trim()?.uppercase(Locale.US)?.takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } }.orEmpty()
    return Locale(language, country)
}

/**
 * Applies the language and country of the signed-in user's details: the app is shown in the
 * language [languageCode] (of [countryCode]) when it names one and differs from the app's, and
 * the unit of sizes follows (see [updateUnitFilterFromCountry]).
 */
fun applyLocale(languageCode: String?, countryCode: String?) {
    languageCode?.parseLocale(countryCode)?.let { locale ->
        if (locale != userLocale)
            setAppLocale(locale)
    }
    updateUnitFilterFromCountry()
}

/**
 * Sets the unit sizes are shown in ([Cache.unitFilter]): the one the user chose
 * ("paper_measure_unit"), else the one of their country ([UnitFilter.AUTO], which reads it).
 */
fun updateUnitFilterFromCountry() {
    val chosen = userPrefs().getString("paper_measure_unit", null)
    Cache.unitFilter = UnitFilter.values().firstOrNull { it.name.equals(chosen, ignoreCase = true) } ?: UnitFilter.AUTO
}

/** The unit sizes are shown in: the one set ([Cache.unitFilter], see [updateUnitFilterFromCountry]), else the country's ([UnitFilter.AUTO]). */
val paperMeasureUnit: UnitFilter
    get() = Cache.unitFilter ?: UnitFilter.AUTO

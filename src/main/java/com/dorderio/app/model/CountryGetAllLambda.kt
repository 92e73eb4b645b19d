/*
 * Turns each entry of a country JSON array into a Country named in the current language; the
 * lambda handles one entry and getAll feeds it the array in order. The lambda is handed the very
 * list getAll fills, so a suffix lookup can only find countries already added. Any failure while
 * reading ends in onError and a null result.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.getSystemLocale
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import com.dorderio.app.model.Country
import resources.getString as localizedFormat
import resources.getString as localizedString
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import android.content.Context

class CountryGetAllLambda(val countries: List<Country>, val removeOtherCountryOption: Boolean) : (JSONObject) -> Country? {
    override fun invoke(jo: JSONObject): Country? {
        // The first key name is taken as the code; an object with no keys makes names() null, so
        // this throws.
        val code = jo.names()!!.getString(0)

        // With the option set, "O1" is dropped before any name lookup.
        if (removeOtherCountryOption && code == "O1")
            return null

        var displayCountry = when (code) {
            "O1" -> localizedString(R.string.other)
            "AP" -> "Asia/Pacific Region"
            else -> Locale("", upperCaseLocaleIndependent(code)).displayCountry
        }

        // Locale returns the code itself when it has no name for it, e.g. an unknown "XK" gives
        // "XK", so the JSON value under that key is used instead.
        if (displayCountry == code)
            displayCountry = jo.getString(code)

        jo.optStringNullWithDefaults("suffix_code")?.let { suffix ->
            val suffixDisplay: String = if (suffix == "AP") {
                "Asia/Pacific Region"
            } else Locale("", upperCaseLocaleIndependent(suffix)).displayCountry.let { c ->
                if (c != suffix) {
                    c
                } else {
                    // Locale doesn't know this code, so use the name of the matching country in the list
                    val idxCountry = countries.indexOfFirst { it.code == suffix }

                    // Found only if that country came earlier in the array.
                    if (idxCountry != -1)
                        countries[idxCountry].displayName ?: c
                    else
                        c
                }
            }

            // Display names in the order expected for the language
            displayCountry = run {
                val systemLocale = getSystemLocale()
                val programLocale = Locale.getDefault()
                val isChinese = systemLocale.language == Locale.CHINESE.language || programLocale.language == Locale.CHINESE.language

                // For suffix "CN", a zh_TW locale or Chinese outside China puts the name before
                // the suffix, Chinese with either locale in China puts the suffix first, and every
                // other case appends the suffix through the localized enumeration format.
                when {
                    suffix == "CN" && (systemLocale == Locale.TRADITIONAL_CHINESE || programLocale == Locale.TRADITIONAL_CHINESE) ->
                        "$displayCountry$suffixDisplay"
                    suffix == "CN" && isChinese && systemLocale.country != Locale.CHINA.country && programLocale.country != Locale.CHINA.country ->
                        "$displayCountry$suffixDisplay"
                    suffix == "CN" && isChinese ->
                        "$suffixDisplay$displayCountry"
                    else ->
                        "${displayCountry}${localizedFormat(R.string.syntax_enumeration, suffixDisplay)}"
                }
            }
        }

        return Country(code, displayCountry)
    }
}

/**
 * All countries, in the order of the bundled asset "countries.json"
 * (`[{"US": "United States"}, {"XX": "Name", "suffix_code": "CN"}, …]`), named in the user's
 * language; without the "other" entry when [removeOtherCountryOption] is set. Calls [onError] and
 * returns null when the list can't be read.
 */
fun Country.Companion.getAll(context: Context?, removeOtherCountryOption: Boolean = false, onError: () -> Unit): List<Country>? =
    try {
        // A null context throws here and, like malformed JSON, lands in the catch.
        val array = JSONArray(context!!.assets.open("countries.json").bufferedReader().use { it.readText() })
        val countries = mutableListOf<Country>()
        val toCountry = CountryGetAllLambda(countries, removeOtherCountryOption)
        for (i in 0 until array.length())
            // Entries the lambda drops come back null and are skipped.
            toCountry(array.getJSONObject(i))?.let { countries += it }
        countries
    } catch (e: Exception) {
        onError()
        null
    }

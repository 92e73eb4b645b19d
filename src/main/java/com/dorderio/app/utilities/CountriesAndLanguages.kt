@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Country
import com.dorderio.app.model.Language
import com.dorderio.app.model.getAll
import common.defaultPrefs
import common.getStringOrNull
import config.AppInfo
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.lang.ref.WeakReference

// The user's country and language, and the names of countries, languages and states, read from
// the lists the app ships with (the assets "countries.json", "languages.json" and
// "country_states.json").

/** The default-preferences key of the signed-in user's country (ISO code), as their details give it. */
private const val ACCOUNT_COUNTRY_KEY = "country_id"

/** The default-preferences key of the signed-in user's language, as their details give it. */
private const val ACCOUNT_LANGUAGE_KEY = "language_code"

/** The default-preferences key of the country chosen before signing in (registration, settings). */
private const val PRE_SIGN_IN_COUNTRY_KEY = "prefsKeyPreSignInCountryCode"

/** The default-preferences key of the language chosen before signing in (registration, settings). */
private const val PRE_SIGN_IN_LANGUAGE_KEY = "prefsKeyPreSignInLanguageCode"

/**
 * The country (ISO code) the user gave: their account's when signed in and known, else the one
 * chosen before signing in; null when neither is known.
 */
val preSignInCountryCode: String?
    @JvmName("preSignInCountryCodeValue") get() =
        defaultPrefs().getStringOrNull(ACCOUNT_COUNTRY_KEY)?.takeIf { isLoggedIn }
            ?: defaultPrefs().getStringOrNull(PRE_SIGN_IN_COUNTRY_KEY)

/** The country the user gave; see [preSignInCountryCode]. */
fun getPreSignInCountryCode(): String? = preSignInCountryCode

/**
 * The language (code) the user gave: their account's when signed in and known, else the one
 * chosen before signing in; null when neither is known.
 */
val languageCode: String?
    @JvmName("languageCodeValue") get() =
        defaultPrefs().getStringOrNull(ACCOUNT_LANGUAGE_KEY)?.takeIf { isLoggedIn }
            ?: defaultPrefs().getStringOrNull(PRE_SIGN_IN_LANGUAGE_KEY)

/** The language the user gave; see [languageCode]. */
fun getLanguageCode(): String? = languageCode

/** The object a background task runs for, as the app's tasks name it (Anko's weak reference). */
val <T> AnkoAsyncContext<T>.ref: WeakReference<T>
    get() = weakRef

/** The languages the server supports until it has said which ([AppInfo.defaultSupportedLanguages]). */
val AppInfo.supportedLanguages: Set<String>
    get() = defaultSupportedLanguages

/** A lookup of the country [code] whose name goes to [callback] ([FetchCountryResult], [FetchCountryFromCode]). */
class FetchCountryContext(val code: String, val callback: (Country) -> Unit)

/** A lookup of the language [code] whose [Language] goes to [callback] ([FetchLanguageResult]). */
class FetchLanguageContext(val code: String, val callback: (Language) -> Unit)

/**
 * Looks up the country [code] (any case) in the countries the app knows, named in the user's
 * language, and hands it to [callback] on the main thread; a code the list lacks is named by the
 * system ([FetchCountryFromCode]). Nothing is called once this context is gone.
 */
fun Context.fetchCountry(code: String, callback: (Country) -> Unit) {
    val fetchContext = FetchCountryContext(code, callback)
    doAsync {
        val country = Country.getAll(weakRef.get(), onError = {})?.firstOrNull { it.code.equals(code, ignoreCase = true) }
        if (country != null)
            uiThread(FetchCountryResult(country, fetchContext, this))
        else
            uiThread(FetchCountryFromCode(fetchContext))
    }
}

/** The name of the country [code] from [context], handed to [callback]; see [Context.fetchCountry]. */
@JvmName("fetchCountryName")
fun fetchCountry(context: Context, code: String, callback: (String) -> Unit) =
    context.fetchCountry(code) { country -> callback(country.name) }

/**
 * Looks up the language [code] (any case) in the languages the app ships, and hands it to
 * [callback] on the main thread; with [supportedOnWeb], only among those the server supports.
 * An unknown code calls nothing.
 */
fun Context.fetchLanguage(code: String, supportedOnWeb: Boolean = false, callback: (Language) -> Unit) {
    doAsync(task = FetchLanguageLambda(supportedOnWeb, code, callback))
}

/**
 * Looks up the states of the country [code] and hands them (by state code) to [callback] on the
 * main thread, null when the country has none listed; a list that can't be read also goes to
 * [onError].
 */
fun Context.fetchStates(code: String, onError: ((Throwable?) -> Unit)?, callback: (Map<String, String>?) -> Unit) {
    doAsync(task = FetchStatesLambda(onError, code) { states -> callback(states?.mapValues { it.value.toString() }) })
}

/*
 * Handles the result of a supported-locales request during sign-in. On success it stores the
 * locale set and calls back with a language and country it has checked; on failure it may show
 * support.
 */
package com.dorderio.app

import android.view.View
import api.ApiResponse as Resource
import com.dorderio.app.utilities.*
import common.defaultPrefs
import common.set
import java.util.Locale
import com.dorderio.app.utilities.checkOnline as confirmRetry

internal suspend fun SignIn.onSupportedLocales(
    resource: Resource<Set<String>>,
    email: String,
    callback: (lang: String, country: String) -> Unit,
    language: String,
    country: String
) {
    activity.setProgressVisibility(View.GONE)

    resource.data.let { data ->
        if (data != null) {
            defaultPrefs()["prefsKeySupportedLanguages"] = data

            var lang = language
            // The match ignores case, so "EN_US" counts as present; any unsupported language
            // becomes "en_us".
            if (data.none { it.equals(lang, true) })
                lang = "en_us"
            // An empty country falls back to the US country code, so the callback never receives
            // an empty country.
            val ct = country.ifEmpty { Locale.US.country }

            callback(lang, ct)
        } else {
            if (!activity.confirmRetry())
                showSupport("languages_list", resource.code.toString(), email)
        }
    }
}

package com.dorderio.app.utilities

import android.content.Context
import android.telephony.TelephonyManager
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.normalizeLanguage
import de.greenrobot.event.EventBus
import java.util.Locale

/**
 * Shows the app in the language [languageCode] (of the country [countryCode], none when null) from
 * now on, and makes the open screens anew so that they show it; see [setAppLocale].
 */
fun updateAppLocale(languageCode: String, countryCode: String?) {
    setAppLocale(Locale(languageCode, countryCode.orEmpty()))
    EventBus.getDefault().post(ToolbarActivity.RecreateEvent())
}

/**
 * The language (ISO 639, in its current form) of the device's system locale and the country (ISO
 * 3166, upper case) of the device's SIM card, else of the system locale: what the app proposes
 * before the user chose any.
 */
fun getDefaultLanguageAndCountry(context: Context): Pair<String, String> {
    val simCountry = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simCountryIso
    return systemLocale.normalizeLanguage() to simCountry.orEmpty().ifEmpty { systemLocale.country }.uppercase(Locale.US)
}

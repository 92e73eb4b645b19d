package com.dorderio.app.utilities

import com.dorderio.app.model.CountryCurrency
import com.dorderio.app.utilities.getUserLocale as currentLocale

/** Picks the currency of the user's country, falling back to USD. */
internal suspend fun SubscriptionIab.findCurrencyCode() {
    // Country precedence is the override, then the GDPR country, then the current locale's
    // country.
    val userCountry: String = countryCodeOverride() ?: activity?.getGdprCountry() ?: currentLocale().country
    // USD is also used when the currency list fails to load.
    setCurrencyCode(CountryCurrency.currencies.load(activity)?.firstOrNull { it.country == userCountry }?.currencyCode ?: "USD")
}

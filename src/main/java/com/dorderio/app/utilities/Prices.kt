@file:JvmName("PricesKt")

package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** The currency card payments are charged in. */
const val CARD_CURRENCY = "USD"

/**
 * The format of prices in [currencyCode] ("USD", "EUR" …) for the user's locale; the locale's own
 * currency when the code is missing or unknown.
 */
fun getCurrencyFormat(currencyCode: String?): NumberFormat {
    val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
    val currency = currencyCode?.let { code -> runCatching { Currency.getInstance(code.uppercase(Locale.ROOT)) }.getOrNull() }
    if (currency != null) {
        format.currency = currency
        format.minimumFractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
        format.maximumFractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
    }
    return format
}

/** This amount, in [CARD_CURRENCY], as a price: 9.95 is "$9.95" in the United States. */
fun Double.priceWithCurrencyCode(): String = getCurrencyFormat(CARD_CURRENCY).format(this)

/** [price], in US dollars, as shown to the user; "" while there is none. */
fun formatUsdPrice(price: Double?): String = price?.takeIf { it >= 0.0 }?.priceWithCurrencyCode() ?: ""

/**
 * The store's product ids of the product line [key] ("pro_plus_monthly" …), as the remote
 * configuration lists them (`pricing.products.<key>`), or [defaults] when it lists none.
 */
fun remoteProducts(key: String, defaults: List<String>): List<String> {
    val listed = Dorderio.config.optJSONObject("pricing")?.optJSONObject("products")?.optJSONArray(key)
        ?: return defaults
    val ids = (0 until listed.length()).mapNotNull { listed.optString(it).takeIf { id -> id.isNotEmpty() } }
    return ids.ifEmpty { defaults }
}

/** Whether the upgrade screen shows its compact form (one plan, no tour), as the apps of a single use do. */
fun isCompactUpgrade(): Boolean = hasCustomFlavor()

/*
 * Optionally refreshes the currency and fetches plan prices, then reloads and runs the optional
 * callback last.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

internal suspend fun SubscriptionIab.setPlanAndNotify(updateCurrencyCode: Boolean, fetchPrices: Boolean, plan: String?, andDo: (() -> Unit)?) {
    if (updateCurrencyCode) {
        loadCountryCurrency()
    }

    if (fetchPrices)
        Dorderio.di.paymentRepository.fetchPrices(plan)

    reload()
    andDo?.invoke()
}

/*
 * Predicate that keeps Media which is paid, not included in a subscription, and has purchase JSON.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media

object ShoppingCartPaidFilter : (Media) -> Boolean {
    override fun invoke(it: Media) = it.paid && !it.includedInSubscription && it.purchaseJson != null
}

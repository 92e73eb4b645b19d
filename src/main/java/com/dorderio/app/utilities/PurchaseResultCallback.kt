/*
 * Hides progress first. On success, with every derived credit key cached, it runs andDo; otherwise
 * it shows an error and goes back.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.showPricesUnavailable as showRequestProcessingError
import com.dorderio.app.model.Cache

class PurchaseResultCallback(private val iab: CreditsIab, private val andDo: () -> Unit) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        iab.hideProgress()

        if (success) {
            // For example, credits.3.discount.1 becomes credits.3.discount, and is then checked as
            // credits.3.offer.
            val creditIds = iab.getProductIds().map { it.substringBeforeLast('.').removeSuffix(".full") }

            // An empty product list passes this check.
            if (creditIds.all { it.replace(".discount", ".offer") in Cache.doublesByKey }) {
                andDo()
                return
            }
        }

        if (success)
            showRequestProcessingError(activityOf(iab))
        else
            activityOf(iab).toastRequestProcessingError()

        activityOf(iab)?.handleBackPress()
    }

}

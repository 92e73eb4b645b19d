package w

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import logging.logDebug

/**
 * Hears of purchases while no purchase screen is open (the session's check of the user's
 * subscriptions): they are only noted, as the session's check asks the store for all purchases
 * and has the server validate them.
 */
object PurchaseUpdateListener : PurchasesUpdatedListener {
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        logDebug("IAB purchases updated outside a purchase screen: ${result.responseCode}, ${purchases?.size ?: 0} purchases")
    }
}

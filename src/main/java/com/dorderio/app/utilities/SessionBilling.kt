package com.dorderio.app.utilities

import android.content.Context
import billing.ConsumeListener
import billing.PurchasesUpdatedListener
import billing.isOk
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.network.FirestarterK
import logging.logWarning
import w.IabProducts

// The store's billing as the session's check of the user's subscriptions (SessionListener) uses
// it, outside any purchase screen.

/** Connects to the store, handing the purchases it reports to [listener]; see [BillingHelper.startConnection]. */
fun BillingHelper.connect(context: Context, listener: PurchasesUpdatedListener, callback: (BillingResult) -> Unit) =
    startConnection(context, listener, callback)

/** Ends the connection to the store; see [BillingHelper.endConnection]. */
fun BillingHelper.dispose() = endConnection()

/**
 * Asks the store for the user's purchases and the details of the subscriptions the app follows
 * ([IabProducts.trackedSkus]); with [forceRefresh], orders marked invalid before are included
 * again to be checked anew. See [BillingHelper.queryInventory].
 */
fun BillingHelper.queryInventory(forceRefresh: Boolean, callback: (BillingResult?, List<SkuDetails>, List<Purchase>) -> Unit) =
    queryInventory(subsSkus = IabProducts.trackedSkus().toList(), includeInvalidOrders = !forceRefresh, callback = callback)

/**
 * Acknowledges the subscription [purchase] at the store once the server granted it (an
 * unacknowledged purchase is refunded), then runs [andThen]; a failure is logged. (BillingHelper
 * acknowledges in consumePurchase and consumes in acknowledgePurchase, see billing.ConsumeListener.)
 */
fun BillingHelper.acknowledge(purchase: Purchase, andThen: () -> Unit) {
    consumePurchase(purchase, ConsumeListener { result ->
        if (!isOk(result))
            logWarning("IAB acknowledgement of ${purchase.orderId} failed: ${result.responseCode} ${result.debugMessage}")
        andThen()
    })
}

/** Makes the clients of the server's requests anew, as a session starts after the app was away (the network may have changed). */
fun FirestarterK.Companion.refreshClient() {
    client = createClient(1)
    longClient = createClient(2)
}

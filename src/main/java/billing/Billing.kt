@file:JvmName("BillingKt")

package billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.SkuDetailsParams

/*
 * The names the app's billing code (BillingHelper) gives to Play Billing's types. Its consume path
 * sends its params to BillingClient.acknowledgePurchase and its acknowledge path sends them to
 * BillingClient.consumeAsync, so each name maps to the library type that call takes.
 */

/** The query of product details: its type ("inapp" or "subs") and SKUs. */
typealias SkuDetailsQuery = SkuDetailsParams

/** The parameters of a purchase flow. */
typealias FlowParams = BillingFlowParams

/** The params of BillingHelper.consumePurchase, which goes through acknowledgePurchase. */
typealias ConsumeParams = AcknowledgePurchaseParams

/** The params of BillingHelper.acknowledgePurchase, which goes through consumeAsync. */
typealias AcknowledgeParams = com.android.billingclient.api.ConsumeParams

/** Hears when the connection to the billing service is set up or lost. */
typealias BillingStateListener = BillingClientStateListener

/** Hears the outcome of every purchase flow. */
typealias PurchasesUpdatedListener = com.android.billingclient.api.PurchasesUpdatedListener

/**
 * Hears the outcome of BillingHelper.consumePurchase. It is handed to acknowledgePurchase, whose
 * answer it passes on to [onConsumeResponse].
 */
fun interface ConsumeListener : AcknowledgePurchaseResponseListener {
    fun onConsumeResponse(result: BillingResult)

    override fun onAcknowledgePurchaseResponse(result: BillingResult) = onConsumeResponse(result)
}

/**
 * Hears the outcome of BillingHelper.acknowledgePurchase, with the purchase token it was for. It is
 * handed to consumeAsync, whose answer it passes on to [onAcknowledgeResponse].
 */
fun interface AcknowledgeListener : ConsumeResponseListener {
    fun onAcknowledgeResponse(result: BillingResult, purchaseToken: String)

    override fun onConsumeResponse(result: BillingResult, purchaseToken: String) =
        onAcknowledgeResponse(result, purchaseToken)
}

/** Whether the billing call succeeded. */
fun isOk(result: BillingResult): Boolean = result.responseCode == BillingClient.BillingResponseCode.OK

/** The text a billing result carries for [t]: its message, or its class name when it has none. */
fun messageOf(t: Throwable): String = t.message ?: t.javaClass.name

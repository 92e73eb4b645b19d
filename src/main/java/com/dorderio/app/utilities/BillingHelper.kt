/*
 * Wraps a billing client for loading products and purchases, acknowledging or consuming purchases,
 * and launching the purchase flow. startConnection creates the client when it is absent or closed
 * and stores a one-shot callback, which onBillingSetupFinished later runs on the main thread.
 * endConnection and a service disconnection both drop that callback. queryInventory starts up to
 * four async queries that write into shared local lists and flags, and it reports once, on the
 * main thread, after all of them are done. While billingClient is null, the other calls do
 * nothing, so startConnection must run first.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import billing.AcknowledgeListener
import billing.AcknowledgeParams
import billing.BillingStateListener
import billing.ConsumeListener
import billing.ConsumeParams
import com.android.billingclient.api.BillingResult as ErrorDialogBuilder
import billing.FlowParams
import billing.PurchasesUpdatedListener
import billing.SkuDetailsQuery
import billing.isOk
import logging.log
import billing.messageOf
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientImpl
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.core.base.onUiThread as onMain
import common.defaultPrefs as appPrefs
import common.stringSet
import util.toObfuscatedId

class BillingHelper : BillingStateListener {

    /**
     * Null until startConnection runs, and set back to null by endConnection.
     */
    var billingClient: BillingClient? = null
    /**
     * Kept until setup finishes, then cleared before it is run, so it fires at most once per
     * startConnection.
     */
    var setupCallback: ((ErrorDialogBuilder) -> Unit)? = null

    fun queryInventory(
        oneOffSkus: List<String>? = null,
        subsSkus: List<String>? = null,
        requireSkus: Boolean = true,
        includeInvalidOrders: Boolean = true,
        callback: (ErrorDialogBuilder?, List<SkuDetails>, List<Purchase>) -> Unit
    ) {
        // A details query counts as already done when no SKU list is given or requireSkus is
        // false. For example, requireSkus=false skips both details queries, so only purchases are
        // fetched.
        var oneOffSkuDetailsLoaded = oneOffSkus == null || !requireSkus
        var subscriptionSkuDetailsLoaded = subsSkus == null || !requireSkus
        // Both purchase flags start false because both purchase queries are always issued when a
        // client exists.
        var oneOffPurchasesLoaded = false
        var subscriptionsLoaded = false

        // The last failing query overwrites this value, while data from the queries that succeeded
        // is still returned with it.
        var errorResult: ErrorDialogBuilder? = null
        val skuDetails = ArrayList<SkuDetails>()
        val purchases = ArrayList<Purchase>()

        // Each query callback sets its own flag and then calls this, so only the call that finds
        // all four flags set delivers the results. With a null billingClient no query runs and the
        // callback is never invoked.
        fun finishIfLoaded() {
            if (oneOffSkuDetailsLoaded && subscriptionSkuDetailsLoaded && oneOffPurchasesLoaded && subscriptionsLoaded) {
                onMain { callback(errorResult, skuDetails, purchases) }
            }
        }

        billingClient?.let { billingClient ->
            if (!oneOffSkuDetailsLoaded)
                billingClient.querySkuDetailsAsync(
                    SkuDetailsQuery().apply {
                        type = "inapp"
                        // oneOffSkus is non-null here, because the flag is false only when the
                        // list was given and requireSkus was true.
                        skus = ArrayList(oneOffSkus!!)
                    }
                ) { result, details ->
                    if (isOk(result)) {
                        // A successful result with a null details list adds nothing.
                        details?.let { skuDetails.addAll(it) }
                    } else {
                        errorResult = result
                    }
                    oneOffSkuDetailsLoaded = true
                    finishIfLoaded()
                }

            if (!subscriptionSkuDetailsLoaded)
                billingClient.querySkuDetailsAsync(
                    SkuDetailsQuery().apply {
                        type = "subs"
                        skus = ArrayList(subsSkus!!)
                    }
                ) { result, details ->
                    if (isOk(result)) {
                        details?.let { skuDetails.addAll(it) }
                    } else {
                        errorResult = result
                    }
                    subscriptionSkuDetailsLoaded = true
                    finishIfLoaded()
                }
        }

        // Orders that must not be treated as purchases of this user
        val invalidOrderIds = stringSet(userPrefs, "prefsKeyForeignOrderIds") +
            (if (includeInvalidOrders) stringSet(appPrefs(), "prefsKeyInvalidOrderIds") else emptySet())

        billingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, list ->
            if (isOk(result)) {
                // A purchase is kept only if its order id is not in the excluded set and, when a
                // one-off SKU list was given, at least one of its SKUs is in that list. For
                // example, with oneOffSkus = [a], a purchase of [b] is dropped.
                purchases.addAll(list.filter { purchase ->
                    purchase.orderId !in invalidOrderIds && (oneOffSkus == null || purchase.skus.any { it in oneOffSkus })
                })
            } else {
                errorResult = result
            }
            oneOffPurchasesLoaded = true
            finishIfLoaded()
        }

        billingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, list ->
            if (isOk(result)) {
                purchases.addAll(list.filter { purchase ->
                    purchase.orderId !in invalidOrderIds && (subsSkus == null || purchase.skus.any { it in subsSkus })
                })
            } else {
                errorResult = result
            }
            subscriptionsLoaded = true
            finishIfLoaded()
        }
    }

    /**
     * Passes the result to the pending callback once; a setup result that arrives with no callback
     * pending is ignored.
     */
    override fun onBillingSetupFinished(result: ErrorDialogBuilder) {
        setupCallback?.let { callback ->
            setupCallback = null
            onMain { callback(result) }
        }
    }

    /**
     * A disconnection discards the pending callback, so whoever is waiting on setup is not
     * notified.
     */
    override fun onBillingServiceDisconnected() {
        setupCallback = null
    }

    fun consumePurchase(purchase: Purchase, listener: ConsumeListener) {
        var error: Throwable? = null
        // A missing token throws inside this try block, and the exception is reported to the
        // listener as DEVELOPER_ERROR instead of being propagated.
        try {
            billingClient?.let {
                val purchaseToken = purchase.purchaseToken ?: throw IllegalArgumentException("Purchase token must be set")
                ConsumeParams()
                    .apply { this.purchaseToken = purchaseToken }
                    .let { params ->
                        it.acknowledgePurchase(params, listener)
                    }
            }
        } catch (t: Throwable) {
            error = t
            log(6, t)
        }

        // The listener gets this built result only when an exception occurred; otherwise it is
        // handed to the client call. With a null billingClient the listener is never called.
        error?.let {
            listener.onConsumeResponse(ErrorDialogBuilder().apply {
                responseCode = BillingClient.BillingResponseCode.DEVELOPER_ERROR
                debugMessage = messageOf(it)
            })
        }
    }

    fun acknowledgePurchase(purchase: Purchase, listener: AcknowledgeListener) {
        var error: Throwable? = null
        try {
            billingClient?.let {
                val purchaseToken = purchase.purchaseToken ?: throw IllegalArgumentException("Purchase token must be set")
                AcknowledgeParams()
                    .apply { this.purchaseToken = purchaseToken }
                    .let { params ->
                        it.consumeAsync(params, listener)
                    }
            }
        } catch (t: Throwable) {
            error = t
            log(6, t)
        }

        // Same error path as consumePurchase, but the purchase token, which may be null, is passed
        // along with the result.
        error?.let {
            listener.onAcknowledgeResponse(ErrorDialogBuilder().apply {
                responseCode = BillingClient.BillingResponseCode.DEVELOPER_ERROR
                debugMessage = messageOf(it)
            }, purchase.purchaseToken)
        }
    }

    fun endConnection() {
        // If endConnection throws, billingClient keeps its old value, but the callback below is
        // still cleared.
        try {
            billingClient?.endConnection()
            billingClient = null
        } catch (t: Throwable) {
            log(6, t)
        }

        setupCallback = null
    }

    fun isReady(): Boolean = billingClient?.isReady == true

    fun startConnection(
        context: Context,
        purchasesUpdatedListener: PurchasesUpdatedListener,
        callback: (ErrorDialogBuilder) -> Unit
    ) {
        setupCallback = callback
        // An existing client is reused unless it is closed; a new one is created when it is null
        // or CLOSED.
        if (billingClient == null || billingClient!!.connectionState == BillingClient.ConnectionState.CLOSED) {
            billingClient = BillingClientImpl(null, true, context, purchasesUpdatedListener)
        }
        // A second start is skipped while the client is already connecting, but the callback was
        // still replaced, so the setup in progress reports to the newest callback.
        if (billingClient == null || billingClient!!.connectionState != BillingClient.ConnectionState.CONNECTING)
            billingClient?.startConnection(this)
    }

    fun launchPurchaseFlow(activity: Activity, details: SkuDetails, purchase: Purchase?) {
        billingClient?.let {
            val skuDetails = arrayListOf(details)
            val accountId = userId.toObfuscatedId()

            var oldSkuToken: String? = null
            // When a purchase is given and subscription updates are supported, its token is sent
            // as the old token; otherwise the flow launches without one.
            if (purchase != null) {
                val featureSupportResult = it.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)
                if (featureSupportResult != null && isOk(featureSupportResult)) {
                    oldSkuToken = purchase.purchaseToken
                    // This exception is not caught here and reaches the caller.
                    if (oldSkuToken.isNullOrEmpty())
                        throw IllegalArgumentException("Old SKU purchase token/id must be provided.")
                }
            }

            skuDetails.let {
                if (it.isEmpty())
                    throw IllegalArgumentException("SkuDetails must be provided.")
                for (i in it.indices) {
                    if (it[i] == null) {
                        throw java.lang.IllegalArgumentException("SKU cannot be null.")
                    }
                }
                // Checks for several items: their types must match, and so must their i() values,
                // except where either item has type "play_pass_subs".
                if (it.size > 1) {
                    val oldType = it[0].type
                    for (skuDetails in it) {
                        if (oldType != "play_pass_subs" && skuDetails.type != "play_pass_subs") {
                            if (oldType != skuDetails.type)
                                throw java.lang.IllegalArgumentException("SKUs should have the same type.")
                        }
                    }
                    val oldPackageName = it[0].i()
                    for (skuDetails in it) {
                        if (oldType != "play_pass_subs" && skuDetails.type != "play_pass_subs") {
                            // PackageName should not be checked for PLAY_PASS_SUBS.
                            if (oldPackageName != skuDetails.i())
                                throw java.lang.IllegalArgumentException("All SKUs must have the same package name.")
                        }
                    }
                }
            }
            val billingFlowParams = FlowParams()
            // Set to true when the first item's i() value is non-empty.
            billingFlowParams.hasSkuPackageName = skuDetails[0].i().isNotEmpty()
            billingFlowParams.obfuscatedAccountId = accountId
            billingFlowParams.obfuscatedProfileId = null
            billingFlowParams.oldSkuPurchaseToken = oldSkuToken
            // The proration mode is fixed at 0 and no profile id is sent.
            billingFlowParams.prorationMode = 0
            billingFlowParams.skuDetails = skuDetails
            billingFlowParams.vrPurchaseFlow = false
            it.launchBillingFlow(activity, billingFlowParams)
        }
    }
}

package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.scopeOf
import com.dorderio.flyers.R
import extensions.withArguments
import logging.log
import logging.logException
import logging.logWarning
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subscribing to a plan on a screen: [Iab] for the store's subscriptions, plus paying by card
 * through the card payment dialog. A plan is the user's only once the server granted it: after a
 * purchase the user's roles are read again from the server, and the screen closes only when they
 * hold the plan.
 */
interface SubscriptionIab : Iab {

    /** True while the products are loading. */
    var loading: Boolean

    /** True while a purchase is being validated by the server. */
    var processing: Boolean

    /** True while a purchase flow is open. */
    var purchasing: Boolean

    /** The user's subscriptions known to the store, once loaded. */
    override var purchases: List<Purchase>?

    /** Where the user came from, inserted in the tracked product ids (see [trackedProductId]). */
    var sourceName: String?

    /** Order ids of the user's subscriptions that were cancelled but still run. */
    var cancelledOrderIds: Set<String>

    /** Order ids of the user's subscriptions on hold because a renewal could not be charged. */
    var accountHoldOrderIds: Set<String>

    /** The screen (its [Screen] ordinal) that opened this one, 0 when none. */
    var screenId: Int

    /** What the opening screen passed along with [screenId]. */
    var extra: Any?

    /** The last purchase the store reported. */
    var lastPurchase: Purchase?

    /** The product ids to offer, when the opener limits them (an account on hold renews its own plan). */
    var productIds: List<String>?

    /** What the user wanted when the screen opened ("Add Google font" …), for analytics. */
    var reason: String

    override val productType: String get() = BillingClient.SkuType.SUBS

    override val extraInfo: String get() = reason

    override val productSuffix: String? get() = sourceName

    /** Whether this screen is a limited offer rather than the plain upgrade screen. */
    fun isOffer(): Boolean = false

    /** Seconds after which an offer lapses and closes; 0 for none. */
    fun timeoutPeriod(): Int

    /** Starts or stops the screen's own scrolling through its pages. */
    fun setAutoScroll(enabled: Boolean)

    /** The screen is about to stop for something of its own (the store, a web page): it stays open. */
    fun ignoreNextStop()

    /** The screen is finishing on purpose: it neither closes on stop nor opens the next screen. */
    fun ignoreFinishAndStop()

    /** Offers only [product] (a plan the opener chose). */
    fun limitToProduct(product: String)

    /** The loaded store details of the plan [product], if it is one of the screen's plans. */
    fun detailsFor(product: String): SkuDetails?

    /** Shows the store's details of the plans. */
    fun setDetails(details: List<SkuDetails>)

    /** The view that chooses the payment method, if the screen has one. */
    val paymentMethodView: View? get() = activity?.findViewById(R.id.sPaymentMethod)

    /** Whether the screen opened during sign-up, to offer a plan before the app starts. */
    val requiresSignUpVariant: Boolean
        get() = activity?.intent?.getBooleanExtra(ARG_SIGN_UP, false) == true

    /** The plans this screen offers: the opener's [productIds], or the monthly and yearly plans (also at the limited offers' discount). */
    val offeredProductIds: List<String>
        get() = productIds ?: (
            remoteProducts("pro_plus_monthly", listOf(MONTHLY_PLAN)) +
                remoteProducts("pro_plus_annual", listOf(YEARLY_PLAN)) +
                remoteProducts("pro_plus_monthly_discount", listOf("com.dorderio.pro.monthly.discount.1")) +
                remoteProducts("pro_plus_annual_discount", listOf("com.dorderio.pro.yearly.discount.2")) +
                LIFETIME_PLAN
            ).map { it.tracked() }

    /**
     * [amount] written like the price [priceText] it belongs to, in the same currency and with the
     * same decimal separator: "$59.40" and 4.95 give "$4.95", "59,40 €" and 0.0 give "0,00 €".
     */
    fun formatPricePerPeriod(priceText: String, amount: Double): String {
        val number = Regex("[0-9][0-9.,\u00a0\u202f ]*[0-9]|[0-9]").find(priceText) ?: return amount.priceWithCurrencyCode()
        val decimalComma = Regex(",[0-9]{1,2}$").containsMatchIn(number.value)
        val formatted = String.format(java.util.Locale.ROOT, "%.2f", amount).let { if (decimalComma) it.replace('.', ',') else it }
        return priceText.replaceRange(number.range, formatted)
    }

    // region State

    /** Reads the screen's state from [savedInstanceState], or from the opening intent when there is none. */
    fun loadFromBundle(savedInstanceState: Bundle?) {
        val state = savedInstanceState ?: activity?.intent?.extras ?: Bundle()
        reason = state.getString(ARG_REASON) ?: reason
        sourceName = state.getString(ARG_SOURCE) ?: sourceName
        screenId = state.getInt(ARG_SCREEN_ID, screenId)
        extra = state.get(ARG_EXTRA) ?: activity?.intent?.extras?.get(ARG_EXTRA) ?: extra
        purchasing = savedInstanceState?.getBoolean(STATE_PURCHASING) ?: false
        cancelledOrderIds = state.getStringArray(STATE_CANCELLED_ORDER_IDS)?.toSet().orEmpty()
        accountHoldOrderIds = state.getStringArray(STATE_ACCOUNT_HOLD_ORDER_IDS)?.toSet().orEmpty()
        state.getStringArray(ARG_PRODUCT_IDS)?.let { productIds = it.toList() }
        state.getString(STATE_PURCHASES)?.let { json -> purchases = readPurchases(json) }
    }

    /** Keeps the screen's state in [outState]; see [loadFromBundle]. */
    fun saveToBundle(outState: Bundle) {
        outState.putString(ARG_REASON, reason)
        outState.putString(ARG_SOURCE, sourceName)
        outState.putInt(ARG_SCREEN_ID, screenId)
        outState.putBoolean(STATE_PURCHASING, purchasing)
        outState.putStringArray(STATE_CANCELLED_ORDER_IDS, cancelledOrderIds.toTypedArray())
        outState.putStringArray(STATE_ACCOUNT_HOLD_ORDER_IDS, accountHoldOrderIds.toTypedArray())
        productIds?.let { outState.putStringArray(ARG_PRODUCT_IDS, it.toTypedArray()) }
        purchases?.let { list ->
            val array = JSONArray()
            list.forEach { array.put(JSONObject().put("json", JSONObject(it.originalJson)).put("signature", it.signature)) }
            outState.putString(STATE_PURCHASES, array.toString())
        }
    }

    // endregion

    // region Views and loading

    /** Sets up what the screen shows of billing: the product the opener chose, and the state of a purchase under way. */
    fun setUpSubscriptionViews() {
        activity?.intent?.getStringExtra(ARG_PRODUCT)?.let { limitToProduct(it.tracked()) }
        if (processing) showProgressAndLockOrientation() else updateProgress(false)
        if (timeoutPeriod() > 0) startOfferTimeout()
        // The server's prices, which the card option shows (see PaymentRepository.loadPrices)
        scopeOf(this).launchSafely { setPlanAndNotify(updateCurrencyCode = false, fetchPrices = true, plan = null, andDo = null) }
    }

    /** Closes the offer after [timeoutPeriod] seconds unless a purchase is under way then. */
    private fun startOfferTimeout() {
        runDelayed(timeoutPeriod() * 1000L) {
            val activity = activity ?: return@runDelayed
            if (!activity.isFinishing && !purchasing && !processing) {
                analytics.Analytics.track("Offer lapsed", mapOf("reason" to reason))
                activity.finish()
            }
        }
    }

    /** Loads the plans' details and the user's subscriptions again, then runs [callback]. */
    fun refresh(callback: (() -> Unit)?) {
        stateCallback(callback)
        loadProductDetails()
    }

    override fun loadProductDetails() {
        loading = true
        queryProducts(progressView != null && processing, offeredProductIds, onFailure = {
            loading = false
            dismissProgressAndUnlockOrientation()
            takeRefreshCallback()?.invoke()
        }) { details, purchases ->
            loading = false
            this.purchases = purchases
            updateProductDetails(details)
            // A subscription paid for but never granted is validated first
            val pending = purchases.firstOrNull { purchase ->
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged &&
                    purchase.orderIdentifier() !in cancelledOrderIds
            }
            if (pending != null) validateIabReceiptOnServer(pending, pending.skus.firstNotNullOfOrNull { detailsFor(it) }, false)
            else if (!processing) dismissProgressAndUnlockOrientation()
            takeRefreshCallback()?.invoke()
        }
    }

    override fun updateProductDetails(details: List<SkuDetails>) {
        super.updateProductDetails(details)
        setDetails(details)
    }

    override fun getSkuDetails(product: String): SkuDetails? = detailsFor(product) ?: super.getSkuDetails(product)

    override fun purchaseToReplace(details: SkuDetails): Purchase? =
        purchases?.firstOrNull { purchase ->
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED && details.sku !in purchase.skus &&
                purchase.orderIdentifier() !in cancelledOrderIds
        }

    // endregion

    // region Purchase

    /**
     * Buys the plan [product] with the chosen payment method: through the store's purchase flow,
     * or in the card payment dialog. Either way the plan is granted only by the server.
     */
    fun purchase(product: String) {
        if (purchasing || processing) return
        analytics.Analytics.track(
            "eventTappedPaymentButton",
            mapOf("processor" to paymentMethod.processorName, "product" to product, "reason" to reason)
        )
        when (paymentMethod) {
            PaymentMethod.CARD -> payByCard(product)
            else -> runWhenReady({ product }) {
                val details = getProductDetails(product)
                if (details == null) {
                    onPurchaseSetupFailed(product, false)
                } else {
                    purchasing = true
                    setAutoScroll(false)
                    ignoreNextStop()
                    launchBillingFlow(details)
                }
            }
        }
    }

    /** Opens the card payment dialog for [product]; its outcome comes back as events. */
    fun payByCard(product: String) {
        val activity = activity as? com.dorderio.core.activity.ToolbarActivity ?: return
        purchasing = true
        setAutoScroll(false)
        // The card dialog knows the plans by their store ids, without a tracking source
        val source = sourceName
        val cardProduct = if (source.isNullOrBlank()) product else product.replace(".$source.", ".")
        activity.showDialogFragment(DialogScreen.CARD_PAYMENT.create().withArguments("argProduct" to cardProduct, "argReason" to reason))
    }

    override fun onPurchaseSetupFailed(product: String, retrying: Boolean) {
        val message = "$tagName purchase of $product failed, setup not done"
        if (retrying) logException(Exception(message)) else logWarning(message)
        purchasing = false
        setAutoScroll(true)
        dismissProgressAndUnlockOrientation()
        activity?.let { activity ->
            com.dorderio.core.util.alert(activity, R.string.google_sign_in_unavailable_description, R.string.google_sign_in_unavailable_title) {
                positiveButton(R.string.retry) { runWhenReady { purchase(product) } }
                neutralButton(R.string.pay_by_credit_card) { switchToCardPayment { payByCard(product) } }
            }?.show()
        }
    }

    override fun onPurchaseFailed(result: com.android.billingclient.api.BillingResult) {
        purchasing = false
        setAutoScroll(true)
        super.onPurchaseFailed(result)
    }

    override fun onPurchasesUpdated(result: com.android.billingclient.api.BillingResult, purchases: List<Purchase>?) {
        purchases?.lastOrNull()?.let { lastPurchase = it }
        if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            purchasing = false
            setAutoScroll(true)
        }
        super.onPurchasesUpdated(result, purchases)
    }

    /**
     * Has the server validate the subscription [purchase]. When it grants it, the user's roles are
     * read again and, once they hold a plan, the screens are told and this one closes; otherwise
     * the user is offered to try again.
     */
    override fun validateIabReceiptOnServer(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean) {
        purchasing = false
        processing = true
        showProgressAndLockOrientation()
        scopeOf(this).launchSafely {
            val response = validatePurchaseSuspend(purchase, productDetails, !justPurchased)
            if (response == null || response.status >= 300) {
                processing = false
                setAutoScroll(true)
                purchase.retryPurchaseValidation(productDetails, justPurchased, response)
                return@launchSafely
            }
            log("$tagName purchase validation successful")
            activity.updateUserRoles { updated ->
                processing = false
                dismissProgressAndUnlockOrientation()
                if (updated && hasProAccess) {
                    consumePurchase(purchase, productDetails)
                    notifyProUnlocked(activity)
                    ignoreFinishAndStop()
                    activity?.finish()
                } else {
                    // The server took the receipt but the plan isn't on the account: support is offered
                    activity?.showSupportOffer("payment_issue_missing_plan", onCancel = ::dismissProgressAndUnlockOrientation) {
                        purchase.reportPaymentIssue("payment_issue_missing_plan", response.status, response.body)
                    }
                }
            }
        }
    }

    /** Handles what the purchase screens report: the card dialog closed, or a plan was granted. */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyPaymentDismissed" -> {
                purchasing = false
                setAutoScroll(true)
                if (!processing) dismissProgressAndUnlockOrientation()
            }
            "cmdNotifyProUnlocked" -> if (hasProAccess) {
                ignoreFinishAndStop()
                activity?.finish()
            }
        }
    }

    /** Back from a screen this one opened (the store, a web page): what may have changed is loaded again. */
    fun handleActivityResult(requestCode: Int) {
        if (requestCode == REQUEST_MANAGE_SUBSCRIPTIONS || requestCode == REQUEST_OPEN_LINK) refresh(null)
    }

    // endregion

    /** Opens a link of the upgrade screen's text in the browser, leaving the screen open. */
    class LinkClickHandler(private val activity: Activity) : (String) -> Unit {
        override fun invoke(url: String) {
            (activity as? SubscriptionIab)?.ignoreNextStop()
            try {
                activity.startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(url)), REQUEST_OPEN_LINK)
            } catch (e: android.content.ActivityNotFoundException) {
                logException(5, e)
            }
        }
    }

    companion object {
        const val MONTHLY_PLAN = "com.dorderio.pro.monthly.2"
        const val YEARLY_PLAN = "com.dorderio.pro.yearly.2"
        const val LIFETIME_PLAN = "pro.lifetime.1"

        const val ARG_REASON = "argReason"
        const val ARG_SOURCE = "argSource"
        const val ARG_SCREEN_ID = "argScreenId"
        const val ARG_EXTRA = "argExtra"
        const val ARG_PRODUCT = "argProduct"
        const val ARG_PRODUCT_IDS = "ACCOUNT_HOLD_PRODUCT_IDS"
        const val ARG_SIGN_UP = "argSignUp"

        private const val STATE_PURCHASING = "PURCHASING"
        private const val STATE_PURCHASES = "PURCHASES"
        private const val STATE_CANCELLED_ORDER_IDS = "CANCELLED_ORDER_IDS"
        private const val STATE_ACCOUNT_HOLD_ORDER_IDS = "ACCOUNT_HOLD_ORDER_IDS"

        const val REQUEST_MANAGE_SUBSCRIPTIONS = 7001
        const val REQUEST_OPEN_LINK = 7002

        /** The purchases kept by [saveToBundle]; those that can't be read are left out. */
        private fun readPurchases(json: String): List<Purchase> = try {
            val array = JSONArray(json)
            (0 until array.length()).mapNotNull { i ->
                val item = array.optJSONObject(i) ?: return@mapNotNull null
                try {
                    Purchase(item.getJSONObject("json").toString(), item.optString("signature"))
                } catch (e: JSONException) {
                    null
                }
            }
        } catch (e: JSONException) {
            emptyList()
        }
    }
}

/** The callbacks waiting for a screen's [SubscriptionIab.refresh] to finish. */
private val refreshCallbacks = java.util.WeakHashMap<SubscriptionIab, MutableList<() -> Unit>>()

private fun SubscriptionIab.stateCallback(callback: (() -> Unit)?) {
    if (callback != null) synchronized(refreshCallbacks) { refreshCallbacks.getOrPut(this) { ArrayList() } += callback }
}

private fun SubscriptionIab.takeRefreshCallback(): (() -> Unit)? {
    val callbacks = synchronized(refreshCallbacks) { refreshCallbacks.remove(this) } ?: return null
    return { callbacks.forEach { it() } }
}

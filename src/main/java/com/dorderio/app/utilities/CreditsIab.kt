/*
 * Adds credit-pack buying on top of the base in-app billing flow. It works out each pack's price
 * for the chosen payment method, and it loads card prices before the method can switch to card. It
 * also loads store product details and resumes any paid purchase that was never validated, then
 * sends new purchases to the store or card path. For validation it reads the credit balance,
 * validates the receipt on the server and reads the balance again. The purchase is consumed and
 * the reward screen shown only if the balance went up.
 */
package com.dorderio.app.utilities

import analytics.Analytics
import config.AppInfo
import android.os.Bundle
import com.android.billingclient.api.BillingResult
import com.dorderio.app.model.Event
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import tracking.PurchaseListener
import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.app.model.CardPrices as Cache
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.isOfflineStatus
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.sendCommand
import com.dorderio.app.utilities.test.creditPacks
import common.defaultPrefs as prefs
import common.put
import common.getStringSet as stringSet
import com.dorderio.core.util.alert as alertCompat
import org.jetbrains.anko.intentFor
import com.dorderio.core.util.launchSafely
import logging.logException
import logging.logWarning
import com.dorderio.core.util.scopeOf
import com.dorderio.core.util.withTestKeys
import com.dorderio.flyers.R
import kotlinx.coroutines.launch

interface CreditsIab : Iab, AdapterView.OnItemSelectedListener {

    /**
     * Short pack SKUs with no full-id prefix, such as "credits.1.1"; pricing lookups and
     * pending-purchase matching use them directly.
     */
    val productSkus: List<String> get() = discountedSkuIds.ifEmpty { AppInfo.creditProductIds }

    /**
     * Computed again on each access, mapping every short SKU through getFullProductId; these are
     * the ids sent to the store query.
     */
    val productIds: List<String> get() = productSkus.map { getFullProductId(it) }

    override val extraInfo: String get() = ""

    /**
     * For GOOGLE this returns the store's own formatted price string, or null when details are
     * missing. Other methods format the numeric amount that getPriceAmount produces for the same
     * method.
     */
    fun String.getPrice(
        details: SkuDetails?,
        paymentMethod: PaymentMethod = this@CreditsIab.paymentMethod
    ): String? =
        if (paymentMethod == PaymentMethod.GOOGLE) details?.price
        else formatPrice(getPriceAmount(details, paymentMethod))

    /**
     * The receiver is a product id. Store details win when present; otherwise a fixed fallback
     * amount is chosen by pack.
     */
    fun String.getPriceAmount(
        details: SkuDetails?,
        paymentMethod: PaymentMethod = this@CreditsIab.paymentMethod
    ): Double {
        if (paymentMethod == PaymentMethod.GOOGLE) {
            // Micros are millionths of the currency unit, so 4990000 becomes 4.99.
            if (details != null) return details.priceAmountMicros / 1e6
            // Removes the product suffix so ids with a suffix hit the same fallback branch: with
            // suffix "x", "credits.x.2.1" becomes "credits.2.1".
            val product = if (productSuffix != null) replace(".$productSuffix.", ".") else this
            return when (product) {
                "credits.1.1" -> 4.99
                "credits.2.1", "credits.3.discount.1" -> 7.99
                else -> 19.99
            }
        }
        // The same suffix stripping applies before the card price cache is looked up. For example
        // "credits.3.discount.1" becomes the key "credits.3.offer".
        val product = if (productSuffix != null) replace(".$productSuffix.", ".") else this
        // Card prices are cached per pack, without the trailing version number
        return Cache.priceMap[product.substringBeforeLast('.').replace("discount", "offer")] ?: when (product) {
            "credits.1.1" -> 5.0
            "credits.2.1", "credits.3.discount.1" -> 8.0
            else -> 20.0
        }
    }

    /**
     * Runs andDo at once, on the calling thread, unless the method is CARD and some pack has no
     * cached price. In that case prices are loaded under a progress dialog first, and andDo runs
     * only if every pack then has a price.
     */
    fun withPricing(paymentMethod: PaymentMethod, andDo: () -> Unit) {
        if (paymentMethod == PaymentMethod.CARD &&
            !productSkus.all { Cache.priceMap.containsKey(it.substringBeforeLast('.')) }
        ) {
            showProgressAndLockOrientation()
            // With no activity nothing is launched, so andDo does not run on this path.
            activity?.lifecycleScope?.launchSafely {
                val pricesLoaded = Dorderio.paymentRepository.loadPrices()
                dismissProgressAndUnlockOrientation()
                // After loading, keys are normalised by dropping the version, a ".full" suffix and
                // turning ".discount" into ".offer". So "credits.3.discount.1" is checked as
                // "credits.3.offer".
                if (pricesLoaded && productSkus.all {
                        Cache.priceMap.containsKey(
                            it.substringBeforeLast('.').removeSuffix(".full").replace(".discount", ".offer")
                        )
                    }
                ) {
                    andDo()
                } else {
                    // A load that succeeded but still lacks a pack's price shows the
                    // prices-unavailable message; a failed load shows a connection error instead.
                    if (pricesLoaded) showPricesUnavailable(activity)
                    else showConnectionError(activity)
                    activity?.hideProgress()
                }
            }
        } else {
            andDo()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner position is used as an index into PaymentMethod.values(), so the adapter's
        // items must follow the enum's declaration order. The method changes only once pricing for
        // it is available.
        withPricing(PaymentMethod.values()[position]) {
            changePaymentMethod(PaymentMethod.values()[position])
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Called after a validated purchase has added credit: it closes the screen and broadcasts that
     * the credit balance changed.
     */
    fun onCreditsPurchased(product: String?) {
        (this as? PurchaseListener)?.onPurchaseFinished(true)
        dismissProgressAndUnlockOrientation()
        activity?.finish()
        sendCommand("cmdNotifyCreditChanged")
    }

    // region The steps above, by the names the credit screens give them

    /** The tracking source the screen's products are sold under (see [trackedProductId]); null for none. */
    val source: String? get() = null

    /** The tracking source the screen's products are sold under; see [source]. */
    val trackingSource: String? get() = source

    override val productSuffix: String? get() = trackingSource

    /** The name of this billing screen in the log; see [tagName]. */
    val iabTitle: String get() = tagName

    /** The name the screen's events are tracked under; see [tagName]. */
    val trackingName: String get() = tagName

    /** The offer the screen shows, as its analytics report it ("" for none). */
    val offerReason: String get() = ""

    /** The product ids of a discounted offer: the full price's, then the discount's; empty without one. */
    val discountedSkuIds: List<String> get() = emptyList()

    /** The store's product ids of the packs shown, in order; see [productIds]. */
    val productList: List<String> get() = productIds

    override fun getSkuDetails(product: String): SkuDetails? = skuDetailsFor(product)

    /** The store's details of [product] as this screen prices it, once loaded. */
    fun skuDetailsFor(product: String): SkuDetails? = super.getSkuDetails(product)

    override fun updateProductDetails(details: List<SkuDetails>) {
        super.updateProductDetails(details)
        onSkuDetailsLoaded(details)
    }

    /** The store's details of the packs arrived: see [finishedLoadingItems]. */
    fun onSkuDetailsLoaded(skuDetailsList: List<SkuDetails>) = finishedLoadingItems(skuDetailsList)

    /** The store's details of the packs arrived: the prices are shown again for the chosen payment method. */
    fun finishedLoadingItems(list: List<SkuDetails>) = updatePrices(paymentMethod)

    /** Shows the packs' prices for [paymentMethod]; the screens show them their own way. */
    fun updatePrices(paymentMethod: PaymentMethod) {
    }

    /** True once the store is connected. */
    fun isBillingReady(): Boolean = billingHelper.isReady()

    /** Switches to paying by card when the store can take no payment here: Google Play's services are missing. */
    fun selectCardIfAvailable() {
        if (shouldPayByCard())
            changePaymentMethod(PaymentMethod.CARD)
    }

    /** True when the store can take no payment on this device: Google Play's services are missing or out of date. */
    fun shouldPayByCard(): Boolean {
        val context = activity ?: return false
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS
    }

    /**
     * Makes [paymentMethod] usable (card prices are loaded first, see [withPricing]), then runs
     * [andDo], which shows it; nothing runs when the prices can't be had.
     */
    fun selectPaymentMethod(paymentMethod: PaymentMethod, andDo: () -> Unit) = withPricing(paymentMethod, andDo)

    /** Pays with [paymentMethod] from now on; see [changePaymentMethod]. */
    fun selectPaymentMethod(paymentMethod: PaymentMethod) = changePaymentMethod(paymentMethod)

    /** Connects to the store, then runs [onReady]; see [connectIab]. */
    fun connectBilling(onReady: (() -> Unit)?) = connectIab(onReady)

    /** Loads the packs' details and any purchase left to validate; see [loadProductDetails]. */
    fun fetchProducts() = loadProductDetails()

    /**
     * Loads [productsToQuery] (the screen's products by default) from the store, then hands their
     * details and the user's purchases to [callback]; a failed query retries what is pending.
     */
    @Suppress("UNUSED_PARAMETER")
    fun loadIabProducts(
        productsToQuery: List<String>?,
        productsForSubsUpgradesOrDowngrades: List<String>?,
        onNoInProgressPurchase: ((BillingResult) -> Unit)?,
        callback: (skuDetails: List<SkuDetails>, purchases: List<Purchase>) -> Unit
    ) = queryProducts(progressView != null, productsToQuery ?: productIds, onFailure = { retryPending() }, callback = callback)

    /** Loads the packs again, on card when the store can take no payment here; see [fetchProducts]. */
    fun refreshProducts() {
        selectCardIfAvailable()
        fetchProducts()
    }

    /** Starts tracking the screen [screenName] for analytics. */
    fun initTracking(screenName: String) = Analytics.logScreen(screenName)

    /** Keeps the chosen payment method in [outState], for [restoreIabState]. */
    fun saveIabState(outState: Bundle) {
        outState.putInt(PAYMENT_METHOD_STATE, paymentMethod.ordinal)
    }

    /** Chooses the payment method kept by [saveIabState] again. */
    fun restoreIabState(savedInstanceState: Bundle?) {
        val saved = savedInstanceState?.getInt(PAYMENT_METHOD_STATE, -1) ?: -1
        if (saved in PaymentMethod.values().indices)
            paymentMethod = PaymentMethod.values()[saved]
    }

    /** See [saveIabState]. */
    fun saveState(outState: Bundle) = saveIabState(outState)

    /** See [restoreIabState]. */
    fun restoreState(savedInstanceState: Bundle?) = restoreIabState(savedInstanceState)

    /** Handles what the payment screens report; see [handleEvent]. */
    fun onEventMainThread(event: Event) = handleEvent(event)

    /**
     * Handles what the payment screens report: the card dialog closed without paying, or a card
     * payment of one of this screen's packs went through.
     */
    fun handleEvent(event: Event) {
        when (event.command) {
            "cmdNotifyPaymentDismissed" -> dismissProgressAndUnlockOrientation()
            "cmdNotifyPaymentSuccessful" -> {
                val product = event.text
                if (product != null && (product in productIds || product in productSkus))
                    onCreditsPurchased(product)
            }
        }
    }

    // endregion

    override fun loadProductDetails() {
        // Progress is shown only when a progress view exists. A failed query goes straight to
        // retryPending.
        queryProducts(progressView != null, productIds, onFailure = { retryPending() }) { productDetails, purchases ->
            updateProductDetails(productDetails)
            // Look for a purchase that was paid for but not yet validated
            val pendingProduct = (
                productIds + getFullProductId("credits.3.discount.1") + productSkus + "credits.3.discount.1"
                ).distinct()
                .lastOrNull { product ->
                    purchases.any { product in it.l() } && productDetails.any { it.sku == product }
                }
            if (pendingProduct != null) {
                val purchase = purchases.first { pendingProduct in it.l() }
                validateIabReceiptOnServer(purchase, productDetails.firstOrNull { it.sku == pendingProduct })
            } else if (retryPending() == null) {
                dismissProgressAndUnlockOrientation()
            }
        }
    }

    override fun onPurchaseSetupFailed(product: String, retrying: Boolean) {
        val message = "$tagName purchase failed, setup not done"
        // A failure during a retry is logged as an exception; a first failure is logged only as a
        // warning.
        if (retrying) logException(Exception(message))
        else logWarning(message)
        refreshUsage()
        val canFix = true
        // The Retry button calls payWithGoogle again with retrying set, so a second setup failure
        // is reported as an exception.
        activity?.alertCompat(R.string.google_sign_in_unavailable_description) {
            positiveButton(R.string.retry) {
                runWhenReady { payWithGoogle(product, true) }
            }
            if (canFix) {
                neutralButton(R.string.fix) {
                    this@CreditsIab.activity?.fixGooglePlayServices()
                }
            } else {
                neutralButton(R.string.pay_by_credit_card) {
                    switchToCardPayment { payWithCard(product) }
                }
            }
        }.withTestKeys(creditPacks.button.retry.key, neutral = creditPacks.button.fix.key)
        // Progress is dismissed while the alert stays open for the user to choose.
        dismissProgressAndUnlockOrientation()
    }

    fun purchaseProduct(product: String) {
        // Work is deferred until billing is ready; the product supplier tells runWhenReady which
        // product is pending.
        runWhenReady({ product }) {
            val paymentMethod = paymentMethod
            Analytics.track(
                "eventTappedPaymentButton",
                mapOf("processor" to paymentMethod.processorName, "product" to product)
            )
            // For non-store payments the progress indicator is turned off before dispatch.
            if (paymentMethod != PaymentMethod.GOOGLE) {
                "$tagName dismissProgress"
                updateProgress(false)
            }
            when (paymentMethod) {
                PaymentMethod.GOOGLE -> payWithGoogle(product)
                PaymentMethod.CARD -> payWithCard(product)
                else -> onPurchaseSetupFailed(product, false)
            }
        }
    }

    private fun payWithGoogle(product: String, retrying: Boolean = false) {
        val productDetails = getProductDetails(product)
        // The billing flow starts only when the helper is ready and details for this product were
        // loaded. Otherwise the setup-failure dialog appears.
        if (billingHelper.isReady() && productDetails != null) launchBillingFlow(productDetails)
        else onPurchaseSetupFailed(product, retrying)
    }

    fun payWithCard(product: String): Nothing = throw UnsupportedOperationException()

    /**
     * Reading the balance before and after validation decides whether credit was actually granted,
     * and only then is the purchase consumed.
     */
    override fun validateIabReceiptOnServer(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean) {
        scopeOf(this).launch {
            val originalCreditResponse = Dorderio.repository.getCredit(true)
            (originalCreditResponse as? NetworkResponse.Error)?.let { error ->
                val status = error.status
                // When the first balance read fails, the product is disabled and a support offer
                // tied to the status is shown. The next line then exits, because the response is
                // not a Success.
                val body = error.body as String?
                retryAction = null
                if (!isOfflineStatus(status)) {
                    logException(
                        Exception(
                            "Failed to check credits after buying credit pack, purchase was not consumed and will be auto refunded, status $status, response ${body?.let { trimForLog(it) }}"
                        )
                    )
                }
                setProductEnabled(false, productDetails)
                val toolbarActivity = activity
                if (toolbarActivity != null) {
                    toolbarActivity.showSupportOffer(
                        "payment_issue_credits_$status",
                        onCancel = this@CreditsIab::dismissProgressAndUnlockOrientation
                    ) {
                        purchase.reportPaymentIssue("payment_issue_credits_$status", status, body)
                    }
                } else {
                    dismissProgressAndUnlockOrientation()
                }
            }
            val originalCreditSuccess = originalCreditResponse as? NetworkResponse.Success<*> ?: return@launch
            val originalCredit = (originalCreditSuccess.value as Number).toInt()

            // A null response or any status of 300 or above counts as a failed validation.
            val response = validatePurchaseSuspend(purchase, productDetails, false)
            if (response == null || response.status >= 300) {
                // A 400 on a purchase that was not just made adds its order id to the stored set
                // of invalid order ids. The product is disabled, and the code stops without
                // retrying.
                if (!justPurchased && response != null && response.status == 400) {
                    "$tagName old purchase bad request, permanently disabling purchase device wide"
                    setProductEnabled(false, productDetails)
                    prefs().put(
                        "prefsKeyInvalidOrderIds",
                        prefs().stringSet("prefsKeyInvalidOrderIds") + purchase.orderIdentifier()
                    )
                    if (retryPending() == null) dismissProgressAndUnlockOrientation()
                    return@launch
                }
                retryAction = null
                setProductEnabled(false, productDetails)
                // Every other failure is handed to retryPurchaseValidation with the response,
                // which may be null.
                purchase.retryPurchaseValidation(productDetails, justPurchased, response)
                return@launch
            }
            retryAction = null
            "$tagName purchase validation successful"

            // A fresh balance read after successful validation; its error handling mirrors the
            // first read.
            val creditResponse = Dorderio.repository.getCredit(true)
            (creditResponse as? NetworkResponse.Error)?.let { error ->
                val status = error.status
                val body = error.body as String?
                if (!isOfflineStatus(status)) {
                    logException(
                        Exception(
                            "Failed to check credits after validating credit pack, purchase was not consumed and will be auto refunded, status $status, response ${body?.let { trimForLog(it) }}"
                        )
                    )
                }
                setProductEnabled(false, productDetails)
                val toolbarActivity = activity
                if (toolbarActivity != null) {
                    toolbarActivity.showSupportOffer(
                        "payment_issue_credits_$status",
                        onCancel = this@CreditsIab::dismissProgressAndUnlockOrientation
                    ) {
                        purchase.reportPaymentIssue("payment_issue_credits_$status", status, body)
                    }
                } else {
                    dismissProgressAndUnlockOrientation()
                }
            }
            val creditSuccess = creditResponse as? NetworkResponse.Success<*> ?: return@launch
            val credit = (creditSuccess.value as Number).toInt()

            // Example: a balance of 10 before and 35 after consumes the purchase and opens the
            // reward screen with 25.
            if (credit > originalCredit) {
                billingHelper.consume(purchase)
                consumePurchase(purchase, productDetails)
                val toolbarActivity = activity
                if (toolbarActivity != null) {
                    toolbarActivity.startActivity(
                        toolbarActivity.intentFor<CreditRewardActivity>("item" to credit - originalCredit)
                    )
                }
                // The purchase's first entry from l() is passed on, falling back to the details
                // SKU.
                onCreditsPurchased(purchase.l().firstOrNull() ?: productDetails?.sku)
            } else {
                // An unchanged or lower balance leaves the purchase unconsumed and disables the
                // product. The support offer then carries the validation response's status and
                // body.
                logException(
                    Exception(
                        "No credit gained after buying credit pack, purchase was not consumed and will be auto refunded, WAS $originalCredit, IS $credit"
                    )
                )
                setProductEnabled(false, productDetails)
                val toolbarActivity = activity
                if (toolbarActivity != null) {
                    toolbarActivity.showSupportOffer(
                        "payment_issue_missing_credits",
                        onCancel = this@CreditsIab::dismissProgressAndUnlockOrientation
                    ) {
                        purchase.reportPaymentIssue("payment_issue_missing_credits", response.status, response.body)
                    }
                } else {
                    dismissProgressAndUnlockOrientation()
                }
            }
        }
    }
}

/** The key under which [CreditsIab.saveIabState] keeps the payment method. */
private const val PAYMENT_METHOD_STATE = "IAB_PAYMENT_METHOD"

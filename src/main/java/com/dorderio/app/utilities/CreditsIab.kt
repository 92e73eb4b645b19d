/*
 * Adds credit-pack buying on top of the base in-app billing flow. It works out each pack's price
 * for the chosen payment method, and it loads card prices before the method can switch to card. It
 * also loads store product details and resumes any paid purchase that was never validated, then
 * sends new purchases to the store or card path. For validation it reads the credit balance,
 * validates the receipt on the server and reads the balance again. The purchase is consumed and
 * the reward screen shown only if the balance went up.
 */
package com.dorderio.app.utilities

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.app.model.Cache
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
    val productSkus: List<String>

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
        dismissProgressAndUnlockOrientation()
        activity?.finish()
        sendCommand("cmdNotifyCreditChanged")
    }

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

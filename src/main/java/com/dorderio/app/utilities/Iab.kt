package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.widget.ArrayAdapter
import android.content.pm.ActivityInfo
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.GoogleApiAvailability
import api.ApiResponse
import billing.isOk
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.util.alert
import com.dorderio.flyers.R
import config.AppInfo
import config.ConfigLoader
import kotlinx.coroutines.CancellationException
import logging.logException
import logging.logWarning
import org.json.JSONObject
import tracking.PurchaseListener
import java.util.Locale
import java.util.WeakHashMap
import kotlin.math.roundToInt

/**
 * In-app billing on a screen: it connects to the store through [billingHelper], loads the details
 * of the screen's products and the user's purchases, starts the store's purchase flow, and has
 * every purchase validated by the server, which alone grants what was bought. Nothing here treats
 * a purchase as paid before the server said so.
 *
 * The screen provides the helper, the payment method and its tracking of product ids; the state of
 * a purchase in progress is kept here, per screen.
 */
interface Iab {

    /** The billing connection of this screen, created on first use. */
    val billingHelper: BillingHelper

    /** The chosen way to pay: through the store ([PaymentMethod.GOOGLE]) or by card. */
    var paymentMethod: PaymentMethod

    /** The screen's progress indicator, if it has one. */
    val progressView: View?

    /** The screen, when this is an activity. */
    val activity: AppCompatActivity? get() = this as? AppCompatActivity

    /** The name of this billing screen in the log. */
    val tagName: String get() = javaClass.simpleName

    /** Extra text sent with each receipt to the server, such as the offer it was bought in. */
    val extraInfo: String

    /** The store's product type of this screen's products ([BillingClient.SkuType]). */
    val productType: String get() = BillingClient.SkuType.INAPP

    /**
     * The tracking source inserted in this screen's product ids ("credits.2.x.1" for source "x"),
     * or null when the ids carry none.
     */
    val productSuffix: String? get() = null

    /** The product id under which the store sells [this] here (see [trackedProductId]). */
    fun String.tracked(): String

    /** The store's id of the short product [sku]. */
    fun getFullProductId(sku: String): String = sku.tracked()

    /** [amount], a price in US dollars (what card payments are charged in), as shown to the user. */
    fun formatPrice(amount: Double): String = formatUsdPrice(amount)

    /**
     * [amount] written the way [formattedPrice] (a price the store formatted, such as "€35,60")
     * writes its price: the same currency sign and decimal separator, two decimals ("€0,68").
     * Without a number in [formattedPrice], [amount] is formatted in US dollars.
     */
    fun formatPrice(formattedPrice: String, amount: Double): String {
        val number = Regex("[0-9]+(?:[.,\u00A0 ][0-9]+)*").find(formattedPrice) ?: return formatPrice(amount)
        val separator = number.value.lastOrNull { it == '.' || it == ',' }
            ?.takeIf { number.value.substringAfterLast(it).length != 3 } ?: '.'
        val digits = String.format(Locale.ROOT, "%.2f", amount).replace('.', separator)
        return formattedPrice.replaceRange(number.range, digits)
    }

    /** The user's purchases of the screen's products, as the store last reported them. */
    var purchases: List<Purchase>?
        get() = stateOf(this).purchases
        set(value) {
            stateOf(this).purchases = value
        }

    /** The action that validating a purchase again would run, kept while its retry is offered. */
    var retryAction: (() -> Unit)?
        get() = stateOf(this).retryAction
        set(value) {
            stateOf(this).retryAction = value
        }

    // region Progress

    /** Shows or hides the progress indicator. */
    fun updateProgress(visible: Boolean) {
        progressView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Shows the progress indicator and keeps the screen in its current orientation while a
     * purchase is under way, so that it isn't recreated in the middle of it.
     */
    fun showProgressAndLockOrientation() {
        updateProgress(true)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }

    /** Hides the progress indicator and lets the screen rotate again. */
    fun dismissProgressAndUnlockOrientation() {
        updateProgress(false)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    // endregion

    // region Connection and products

    /**
     * Connects to the store, then runs [onReady]. A refused connection shows the setup failure
     * of the purchase waiting for it, if any.
     */
    fun connectIab(onReady: (() -> Unit)?) {
        val context = activity ?: return
        billingHelper.startConnection(context, { result, purchases -> onPurchasesUpdated(result, purchases) }) { result ->
            val state = stateOf(this)
            val pending = state.pendingActions.toList()
            state.pendingActions.clear()
            val pendingProduct = state.pendingProduct
            state.pendingProduct = null

            if (isOk(result)) {
                isIABReady = true
                onIabReady()
                onReady?.invoke()
                pending.forEach { it() }
            } else {
                logWarning("$tagName billing setup failed: ${result.responseCode} ${result.debugMessage}")
                if (pendingProduct != null) onPurchaseSetupFailed(pendingProduct, false)
                else dismissProgressAndUnlockOrientation()
            }
        }
    }

    /** The store has been connected: the screen updates what depends on it (its prices …). */
    fun onIabReady() {
    }

    /** Runs [action] once the store is connected, connecting first when needed. */
    fun runWhenReady(action: () -> Unit) = runWhenReady({ null }, action)

    /**
     * Runs [action] once the store is connected. [product] names the product the action is for, so
     * that a failed connection is reported as that product's setup failure.
     */
    fun runWhenReady(product: () -> String?, action: () -> Unit) {
        if (billingHelper.isReady()) {
            action()
            return
        }
        val state = stateOf(this)
        state.pendingActions += action
        product()?.let { state.pendingProduct = it }
        connectIab(null)
    }

    /** Loads the details of the screen's products and the user's purchases, then shows them. */
    fun loadProductDetails()

    /**
     * Loads the store's details of [productIds] and the user's purchases of them, under the progress
     * indicator when [showProgress] is set. [onFailure] runs when the store can't be asked or
     * answers with an error and no details.
     */
    fun queryProducts(
        showProgress: Boolean,
        productIds: List<String>,
        onFailure: () -> Unit,
        callback: (details: List<SkuDetails>, purchases: List<Purchase>) -> Unit
    ) {
        if (showProgress) showProgressAndLockOrientation()
        runWhenReady {
            val subscriptions = productType == BillingClient.SkuType.SUBS
            billingHelper.queryInventory(
                oneOffSkus = if (subscriptions) null else productIds,
                subsSkus = if (subscriptions) productIds else null
            ) { error, details, purchases ->
                if (error != null && details.isEmpty()) {
                    logWarning("$tagName product query failed: ${error.responseCode} ${error.debugMessage}")
                    onFailure()
                } else {
                    callback(details, purchases)
                }
            }
        }
    }

    /** Keeps the loaded [details], by product id, for [getProductDetails]. */
    fun updateProductDetails(details: List<SkuDetails>) {
        val byId = stateOf(this).details
        details.forEach { byId[it.sku] = it }
    }

    /** The store's details of [product], once loaded; a screen that picks them its own way overrides [getSkuDetails]. */
    fun getProductDetails(product: String): SkuDetails? = getSkuDetails(product)

    /** The store's details of [product] as this screen sells it, once loaded. */
    fun getSkuDetails(product: String): SkuDetails? = stateOf(this).details[product]

    /**
     * Marks the product of [details] as purchasable or not. A disabled product's purchase flow is
     * refused until its details are loaded again.
     */
    fun setProductEnabled(enabled: Boolean, details: SkuDetails?) {
        val sku = details?.sku ?: return
        val disabled = stateOf(this).disabledProducts
        if (enabled) disabled -= sku else disabled += sku
    }

    // endregion

    // region Purchases

    /** Changes the payment method, and what the screen shows for it. */
    fun changePaymentMethod(paymentMethod: PaymentMethod) {
        this.paymentMethod = paymentMethod
    }

    /** Switches to paying by card, then runs [andDo]. */
    fun switchToCardPayment(andDo: () -> Unit) {
        changePaymentMethod(PaymentMethod.CARD)
        andDo()
    }

    /**
     * Starts the store's purchase flow for [details]. Its outcome comes to [onPurchasesUpdated]. A
     * product disabled by [setProductEnabled] is refused with the setup failure.
     */
    fun launchBillingFlow(details: SkuDetails) {
        val activity = activity ?: return
        if (details.sku in stateOf(this).disabledProducts) {
            onPurchaseSetupFailed(details.sku, true)
            return
        }
        showProgressAndLockOrientation()
        try {
            billingHelper.launchPurchaseFlow(activity, details, purchaseToReplace(details))
        } catch (e: IllegalArgumentException) {
            logException(6, e)
            onPurchaseSetupFailed(details.sku, true)
        }
    }

    /** The purchase that buying [details] replaces (a subscription being changed), if any. */
    fun purchaseToReplace(details: SkuDetails): Purchase? = null

    /**
     * The store's answer to a purchase flow. Each purchase it reports as paid is sent to the server
     * for validation; a cancelled flow just ends, any other answer is shown as an error.
     */
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when {
            isOk(result) && purchases != null ->
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach { purchase ->
                    validateIabReceiptOnServer(purchase, purchase.skus.firstNotNullOfOrNull { getProductDetails(it) }, true)
                }
            result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                (this as? PurchaseListener)?.onPurchaseCancelled()
                dismissProgressAndUnlockOrientation()
            }
            else -> onPurchaseFailed(result)
        }
    }

    /** A purchase flow the store refused: the screen says so and the user stays where they were. */
    fun onPurchaseFailed(result: BillingResult) {
        (this as? PurchaseListener)?.onPurchaseFailed()
        logWarning("$tagName purchase failed: ${result.responseCode} ${result.debugMessage}")
        dismissProgressAndUnlockOrientation()
        activity?.alert(R.string.we_could_not_process_your_request_at_this_time) {
            positiveButton(android.R.string.ok) {}
        }?.show()
    }

    /**
     * The store could not be reached to buy [product] ([retrying] when this was a retry): the
     * screen offers to try again.
     */
    fun onPurchaseSetupFailed(product: String, retrying: Boolean)

    /**
     * Sends [purchase] to the server, which checks the receipt with the store and grants what was
     * bought. [justPurchased] tells a purchase just made from one found pending.
     */
    fun validateIabReceiptOnServer(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean = false)

    /**
     * Asks the server to validate [purchase] (`POST payment/gateway/google/validate`) and returns
     * its answer: a status under 300 when it granted the purchase. Null when the server could not
     * be asked. [retrying] marks a second attempt.
     */
    suspend fun validatePurchaseSuspend(purchase: Purchase, productDetails: SkuDetails?, retrying: Boolean): ApiResponse<Any>? {
        val receipt = JSONObject()
            .put("package_name", purchase.packageName)
            .put("product_id", purchase.skus.firstOrNull() ?: productDetails?.sku)
            .put("purchase_token", purchase.purchaseToken)
            .put("order_id", purchase.orderIdentifier())
            .put("receipt", purchase.originalJson)
            .put("signature", purchase.signature)
            .put("type", productDetails?.type ?: productType)
            .put("price", productDetails?.priceAmountMicros?.let { it / 1e6 })
            .put("currency", productDetails?.priceCurrencyCode)
            .put("extra", extraInfo)
            .put("retry", retrying)
        return try {
            Dorderio.repository.request("payment/gateway/google/validate", ConfigLoader.apiUrl(), receipt.toRequestBody())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logException(6, e)
            null
        }
    }

    /**
     * Offers to validate this purchase again after the server refused it or could not be reached
     * ([response] is its answer, or null).
     */
    fun Purchase.retryPurchaseValidation(productDetails: SkuDetails?, justPurchased: Boolean, response: ApiResponse<Any>?) {
        val purchase = this
        logWarning("$tagName purchase validation failed, status ${response?.status}, response ${response?.body?.let { trimForLog(it.toString()) }}")
        retryAction = { validateIabReceiptOnServer(purchase, productDetails, justPurchased) }
        val activity = activity
        if (activity == null) {
            dismissProgressAndUnlockOrientation()
            return
        }
        activity.alert(activity.getString(R.string.please_try_again_later_or_contact_support_at_s, AppInfo.supportEmail)) {
            positiveButton(R.string.retry) {
                showProgressAndLockOrientation()
                if (retryPending() == null) dismissProgressAndUnlockOrientation()
            }
            negativeButton(android.R.string.cancel) {
                retryAction = null
                dismissProgressAndUnlockOrientation()
            }
        }?.show()
    }

    /** Runs the pending validation retry, if any; null when there was none. */
    fun retryPending(): Unit? {
        val action = retryAction ?: return null
        retryAction = null
        return action()
    }

    /**
     * Done with a purchase the server granted: it leaves the screen's list of pending purchases and
     * is reported as bought.
     */
    fun consumePurchase(purchase: Purchase, productDetails: SkuDetails?) {
        analytics.Analytics.track(
            "eventPurchased",
            mapOf(
                "product" to (purchase.skus.firstOrNull() ?: productDetails?.sku),
                "price" to productDetails?.priceAmountMicros?.let { it / 1e6 },
                "currency" to productDetails?.priceCurrencyCode,
                "order" to purchase.orderIdentifier()
            )
        )
    }

    /** The order id of this purchase, or its token when the store gave it none (a test purchase). */
    fun Purchase.orderIdentifier(): String = orderIdentifierOrToken()

    /**
     * Tells support about a paid purchase that could not be granted: the issue is logged with
     * [tag], the server's [status] and [body], and a message to support is opened.
     */
    fun Purchase.reportPaymentIssue(tag: String, status: Int, body: Any?) {
        val purchase = this
        logException(Exception("$tagName $tag: order ${orderIdentifier()}, status $status, response ${body?.let { trimForLog(it.toString()) }}"))
        activity?.showFeedbackFormAppendingData(append = { joData ->
            joData.put("reason", tag)
                .put("order_id", purchase.orderIdentifier())
                .put("products", purchase.skus.joinToString())
                .put("status", status)
                .put("response", body?.let { trimForLog(it.toString()) })
        })
        dismissProgressAndUnlockOrientation()
    }

    /** Asks the server again for what the user may use (plans and credits), after a change. */
    fun refreshUsage() {
        activity?.fetchCredit { }
    }

    // endregion

    companion object {
        /**
         * How much cheaper [price] is than [fullPrice], in whole percent: 4.95 against 9.95 gives
         * 50. Zero when either is missing or the price isn't lower.
         */
        fun savingPercent(price: Double?, fullPrice: Double?): Int {
            if (price == null || fullPrice == null || fullPrice <= 0.0 || price >= fullPrice) return 0
            return ((1.0 - price / fullPrice) * 100.0).roundToInt()
        }

        /** [savingPercent] of [price] against [fullPrice]. */
        fun savings(price: Double?, fullPrice: Double?): Int = savingPercent(price, fullPrice)

        /** [savingPercent] of [price] against [fullPrice]. */
        fun savingsPercentage(price: Double?, fullPrice: Double?): Int = savingPercent(price, fullPrice)

        /** [savingPercent] of [price] against [fullPrice]. */
        fun discountPercentage(price: Double?, fullPrice: Double?): Int = savingPercent(price, fullPrice)

        /** The payment method spinner's adapter of the billing screens; see [UpgradeActivity.PaymentMethodAdapter]. */
        @Suppress("FunctionName")
        fun PaymentMethodAdapter(context: Context): ArrayAdapter<PaymentMethod> = UpgradeActivity.PaymentMethodAdapter(context)
    }
}

/** What a billing screen keeps while it is open. */
private class IabState {
    val details = LinkedHashMap<String, SkuDetails>()
    val disabledProducts = HashSet<String>()
    val pendingActions = ArrayList<() -> Unit>()
    var pendingProduct: String? = null
    var retryAction: (() -> Unit)? = null
    var purchases: List<Purchase>? = null
}

private val iabStates = WeakHashMap<Iab, IabState>()

private fun stateOf(iab: Iab): IabState = synchronized(iabStates) { iabStates.getOrPut(iab) { IabState() } }

/** Whether a store connection has been set up in this process. */
@Volatile
var isIABReady: Boolean = false
    private set

/** The name of this payment method's processor, as analytics and the server name it. */
val PaymentMethod.processorName: String
    get() = when (this) {
        PaymentMethod.GOOGLE -> "google"
        PaymentMethod.CARD -> "stripe"
        PaymentMethod.GOOGLE_PAY -> "google_pay"
    }

/** The SKUs this purchase is for. */
fun Purchase.l(): List<String> = skus

/**
 * [product] as the store sells it to users who came from [source]: the source goes before the
 * version, so "credits.2.1" from "x" is "credits.2.x.1". Without a source it is [product].
 */
fun trackedProductId(product: String, source: String?): String {
    if (source.isNullOrBlank() || '.' !in product) return product
    return product.substringBeforeLast('.') + "." + source + "." + product.substringAfterLast('.')
}

/** [text] cut to at most 500 characters, for a log line. */
fun trimForLog(text: String): String = if (text.length <= 500) text else text.take(500) + "…"

/** Hides this screen's progress indicator (its `progressMain` view). */
fun Activity.hideProgress() {
    (this as? Iab)?.updateProgress(false) ?: findViewById<View?>(R.id.progressMain)?.let { it.visibility = View.GONE }
}

/**
 * Offers to contact support about a payment issue ([tag]): [onContact] runs when the user accepts,
 * [onCancel] when they decline.
 */
fun Activity.showSupportOffer(tag: String, onCancel: () -> Unit, onContact: () -> Unit) {
    logWarning("Support offered: $tag")
    showContactErrorDialog(
        reason = tag,
        contactMessage = R.string.please_try_again_later_or_contact_support_at_s,
        callback = onCancel,
        onContactClick = onContact
    )
}

/** Asks the user to install, update or enable Google Play services, which the store needs. */
fun Activity.fixGooglePlayServices() {
    GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
}

/** Says that the prices of the products can't be shown now. */
fun showPricesUnavailable(activity: Activity?) {
    activity?.alert(R.string.we_could_not_process_your_request_at_this_time) {
        positiveButton(android.R.string.ok) {}
    }?.show()
}

/** Says that the server could not be reached. */
fun showConnectionError(activity: Activity?) {
    activity?.alert(R.string.please_check_your_internet_connection_and_try_again) {
        positiveButton(android.R.string.ok) {}
    }?.show()
}

/** Says that the server could not be reached; see [showConnectionError]. */
@JvmName("showConnectionErrorOn")
fun Activity.showConnectionError() = showConnectionError(this)

/**
 * Uses up [purchase] at the store, so that a product bought again (a credit pack) can be bought
 * again; [andThen] runs once the store answered. The helper's acknowledgePurchase is the call
 * that goes to the store's consumeAsync.
 */
fun BillingHelper.consume(purchase: Purchase, andThen: (() -> Unit)? = null) {
    acknowledgePurchase(purchase) { result, _ ->
        if (!isOk(result)) logWarning("Consuming ${purchase.orderIdentifierOrToken()} failed: ${result.responseCode} ${result.debugMessage}")
        andThen?.invoke()
    }
}

/** Ends the store connection of a screen that is going away. */
fun BillingHelper.release() = endConnection()

private fun Purchase.orderIdentifierOrToken(): String = orderId.ifEmpty { purchaseToken }

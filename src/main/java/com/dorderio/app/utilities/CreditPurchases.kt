package com.dorderio.app.utilities

import analytics.Analytics
import android.app.Activity
import com.dorderio.core.activity.ToolbarActivity
import api.AnyApiResponse
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.model.PaymentMethod

// The steps of buying a credit pack on a credit screen ([CreditsIab]): paying with Google,
// having the server validate the store's receipt, and consuming the purchase once the credit
// arrived. The server grants the credit; the purchase is consumed only after it did.

/** A purchase of the credit pack [product] about to go through Google ([PayWithGoogleDialogPositive]). */
class PayWithGoogleContext(val iab: CreditsIab, val product: String)

/**
 * A purchase whose receipt the server validated ([ValidateReceiptCreditsCallback]): the screen,
 * the [purchase] and its [productDetails], the credit the user had before ([originalCredit]) and
 * the card payment's failure [e] when the card was refused ([StripeErrorJsonUpdater]).
 */
class ValidateReceiptContext(
    val iab: CreditsIab,
    val purchase: Purchase,
    val productDetails: SkuDetails?,
    val originalCredit: Int,
    val e: Throwable = Exception("The payment could not be completed")
)

/**
 * How the server took a credit purchase it validated: the credit pack ([productId]), the
 * purchase as the store gave it ([purchaseJson]), the server's [httpStatus] and what it answered
 * ([result]).
 */
class CreditsValidationResult(
    val productId: String?,
    val purchaseJson: String?,
    val httpStatus: Int,
    val result: Any?
)

/** A credit screen and the validation of a purchase it heard of ([EventMainThreadAction]). */
class EventMainThreadContext(val iab: CreditsIab, val event: CreditsValidationResult)

/** The activity of the purchase screen [iab]. */
fun activityOf(iab: Iab): ToolbarActivity? = iab.activity as? ToolbarActivity

/** The server's HTTP status of this validation. */
val AnyApiResponse.httpStatus: Int
    get() = statusCode

/** What the server answered to the validation of a purchase, as a support ticket reports it. */
val AnyApiResponse.purchaseJson: Any?
    get() = data

/** Pays with [paymentMethod] from now on; see [Iab.changePaymentMethod]. */
fun CreditsIab.setPaymentMethod(paymentMethod: PaymentMethod) = changePaymentMethod(paymentMethod)

/** Makes [paymentMethod] usable, then runs [andDo], which shows it; see [CreditsIab.selectPaymentMethod]. */
fun CreditsIab.setPaymentMethod(paymentMethod: PaymentMethod, andDo: () -> Unit) = selectPaymentMethod(paymentMethod, andDo)

/** Buys the credit pack [product] with the chosen payment method; see [CreditsIab.purchaseProduct]. */
fun CreditsIab.buy(product: String) = purchaseProduct(product)

/** Buys the plan [product] with the chosen payment method; see [SubscriptionIab.purchase]. */
fun SubscriptionIab.buy(product: String) = purchase(product)

/** Runs [action] once the store's billing is connected; see [Iab.runWhenReady]. */
fun CreditsIab.confirmThen(action: () -> Unit) = runWhenReady(action)

/**
 * Opens the store's purchase of the credit pack [product]; when the store's details of it are
 * missing the purchase can't start ([Iab.onPurchaseSetupFailed]).
 */
fun CreditsIab.launchBillingFlow(product: String) {
    val details = getProductDetails(product) ?: return onPurchaseSetupFailed(product, false)
    launchBillingFlow(details)
}

/** The purchase of the credit pack [product] went through; see [CreditsIab.onCreditsPurchased]. */
fun CreditsIab.onPurchaseCompleted(product: String?) = onCreditsPurchased(product)

/**
 * The server took a purchase but the credit didn't arrive: noted for analytics, while the user
 * is asked to write to support ([EventMainThreadSupportAction]).
 */
fun CreditsIab.onPaymentIssue() {
    Analytics.logEvent("Payment issue", mapOf("screen" to tagName))
    dismissProgressAndUnlockOrientation()
}

/** Reports the problem [tag] with [purchase] to support; see [Iab.reportPaymentIssue]. */
fun CreditsIab.reportIssue(purchase: Purchase, tag: String, body: Any?, status: Int) =
    purchase.reportPaymentIssue(tag, status, body)

/** The store's billing connection of the screen; see [Iab.billingHelper]. */
fun CreditsIab.getBillingManager(): BillingHelper = billingHelper

/** Keeps the store's details of the credit packs; see [Iab.updateProductDetails]. */
fun CreditsIab.setProductDetails(details: List<SkuDetails>) = updateProductDetails(details)

/** The credit packs the screen sells, by their short store ids ("credits.1.1" …). */
fun CreditsIab.getCreditIds(): List<String> = productSkus

/** The credit packs the screen sells, by their full store ids; see [CreditsIab.productIds]. */
fun CreditsIab.getProductIds(): List<String> = productIds

/** The full store id of the credit pack [sku]; see [Iab.getFullProductId]. */
fun CreditsIab.resolveProductId(sku: String): String = getFullProductId(sku)

/** Has the server validate the credit purchase [purchase] bought earlier; see [Iab.validateIabReceiptOnServer]. */
fun CreditsIab.processPurchase(purchase: Purchase, details: SkuDetails?) =
    validateIabReceiptOnServer(purchase, details, false)

/** Hides the screen's progress indicator; see [Activity.hideProgress]. */
fun CreditsIab.hideProgress() {
    activity?.hideProgress() ?: updateProgress(false)
}

/**
 * Tells the user the credit of a purchase didn't arrive ([error] names the problem for support):
 * [consumeAction] reports the purchase to support when they choose to contact it, and
 * [skuAction] ends the purchase once the dialog closes; see [Activity.showContactErrorDialog].
 */
fun Activity.showContactErrorDialog(error: String, skuAction: () -> Unit, consumeAction: () -> Unit) =
    showContactErrorDialog(reason = error, callback = skuAction, onContactClick = consumeAction)

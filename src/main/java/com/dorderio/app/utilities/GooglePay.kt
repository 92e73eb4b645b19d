package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.isOfflineStatus
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.scopeOf
import com.stripe.android.createCardToken
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import logging.logWarning
import org.json.JSONObject

/**
 * Paying at once for what a screen sells (a print order), by card or with Google Pay. The card in
 * [cardInput] is checked on the device and turned into a Stripe token ([pay], then [onSuccess]);
 * Google Pay, where the device offers it ([googlePayAvailable], [onGooglePayAvailable]), would hand
 * such a token from the card the user keeps there ([startGooglePay]). The token goes to the server
 * with what is bought ([submitToken] builds the request, [submitPayment] sends it), which charges it
 * and answers with a confirmation ([onPaymentConfirmation]) or refuses ([onPaymentError]). Nothing
 * is granted on the device.
 */
interface GooglePay {

    /** The screen paying, for its dialogs and its results. */
    val activity: ToolbarActivity

    /** The card form. */
    val cardInput: CardMultilineWidget

    /** The progress indicator shown while paying. */
    val progressView: View?

    /** The way of paying chosen, as the payment is sent with it ([PaymentMethod.getType]). */
    val paymentMethodType: String

    /** The region the prices are billed in, sent with the payment. */
    val billingRegion: String?

    /** What is bought, as the payment names it (the print options, for a print order). */
    val printOptionsKey: String

    /** What the payment comes to, in the order's currency; null while unknown. */
    val totalPrice: Double?

    /** The Google Pay client of this screen; see [initGooglePay]. */
    var googlePayClient: Client

    /** Whether Google Pay can be offered: null until known. */
    var googlePayAvailable: Boolean?

    /** Google Pay can be offered: the screen shows it among the ways to pay. */
    fun onGooglePayAvailable()

    /** The user chose another way to pay. */
    fun onPaymentMethodSelected(paymentMethod: PaymentMethod)

    /** The card was turned into [result]: the payment can be sent. */
    fun onSuccess(result: Token)

    /** Sends the payment with the card [token] ([extra]: a saved payment source, if any). */
    fun submitToken(token: String?, extra: String? = null)

    /**
     * The server took the payment ([jo] is its answer to [joParams]); true when the screen could
     * go on with it.
     */
    fun onPaymentConfirmation(jo: JSONObject?, joParams: JSONObject): Boolean

    /**
     * Sets Google Pay up for [activity]: the client kept for the Stripe key in use ([Cache]) or a
     * new one, and whether the device offers Google Pay (kept across recreation in
     * [saveGooglePayState]).
     */
    fun initGooglePay(savedInstanceState: Bundle?, activity: Activity) {
        val client = Cache.client ?: Client(activity).also { Cache.client = it }
        googlePayClient = client

        if (savedInstanceState?.containsKey(STATE_AVAILABLE) == true)
            googlePayAvailable = savedInstanceState.getBoolean(STATE_AVAILABLE)
        else if (googlePayAvailable != false)
            googlePayAvailable = client.isReadyToPay()

        if (googlePayAvailable == true)
            onGooglePayAvailable()
    }

    /** Shows Google Pay again after recreation when it was offered. */
    fun onRestoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState?.getBoolean(STATE_AVAILABLE) == true && googlePayAvailable == true)
            onGooglePayAvailable()
    }

    /** Keeps whether Google Pay is offered when the screen is recreated. */
    fun saveGooglePayState(outState: Bundle) {
        googlePayAvailable?.let { outState.putBoolean(STATE_AVAILABLE, it) }
    }

    /**
     * Starts paying with the way chosen: the card of [cardInput] (Google Pay needs the order and
     * goes through [startGooglePay]).
     */
    fun startPayment() {
        if (paymentMethodType == PaymentMethod.CARD.type)
            cardInput.pay(null)
        else
            onPaymentError("google_pay", "not_started", null)
    }

    /**
     * Pays the order [orderId] of [email] with Google Pay. This build can't open Google Pay's
     * payment sheet (it carries no Wallet library, see [Client]), so the payment fails with an
     * error; the screens offer Google Pay only where [Client.isReadyToPay].
     */
    fun startGooglePay(orderId: String, email: String) {
        onPaymentError("google_pay", "unavailable", JSONObject().put("order", orderId).put("email", email))
    }

    /**
     * Takes Google Pay's answer: the token of the card the user picked goes to [submitToken]; a
     * cancelled payment ends quietly, a failed one with [onPaymentError]. Other results are left
     * alone.
     */
    fun handleGooglePayResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_GOOGLE_PAY)
            return
        progressView?.visibility = View.GONE
        val token = data?.getStringExtra(EXTRA_TOKEN)
        when {
            resultCode == Activity.RESULT_OK && token != null -> submitToken(token)
            resultCode == Activity.RESULT_CANCELED -> Unit
            else -> onPaymentError("google_pay", "result_$resultCode", null)
        }
    }

    /**
     * Checks the card of this form and, when it is complete, turns it into a Stripe token for
     * [onSuccess]. An incomplete card shows which fields are wrong, and [onError] runs.
     */
    fun CardMultilineWidget.pay(onError: (() -> Unit)?) {
        val brand = Stripe.checkedCardBrand(this)
        if (brand == null) {
            onError?.invoke()
            return
        }

        onSuccess(com.stripe.android.Stripe(context, Stripe.publishableKey(context)).createCardToken(brand))
    }

    /**
     * Sends the card [token] (or the saved source [extra]) with [params] (what is bought) to the
     * server (`POST payment/gateway/stripe/process`), paid by [paymentMethod]; its confirmation goes
     * to [onPaymentConfirmation], a refusal to [onPaymentError].
     */
    fun submitPayment(token: String?, extra: String?, params: JSONObject, paymentMethod: PaymentMethod) {
        params.put("payment_method", paymentMethod.type)
        token?.let { params.put("token", it) }
        extra?.let { params.put("source", it) }
        billingRegion?.let { params.put("region", it) }
        params.put("product", printOptionsKey)
        totalPrice?.let { params.put("amount", it) }

        progressView?.visibility = View.VISIBLE
        scopeOf(activity).launchSafely {
            val response = Stripe.requestPayment(params)
            progressView?.visibility = View.GONE

            val json = response?.data as? JSONObject
            when {
                response == null || isOfflineStatus(response.status) -> activity.toastCheckConnectionOrError()
                response.status < 300 -> if (!onPaymentConfirmation(json, params)) logWarning("Payment of $printOptionsKey taken but not confirmed: $json")
                else -> onPaymentError("stripe", "status_${response.status}", json ?: JSONObject().put("message", response.data?.toString()))
            }
        }
    }

    /**
     * The payment failed at [source] ("stripe", "google_pay", "print_api") with [error]: the user is
     * told, and can contact support with [details] in the ticket.
     */
    fun onPaymentError(source: String, error: String, details: JSONObject?) {
        progressView?.visibility = View.GONE
        logWarning("Payment failed at $source: $error ${details ?: ""}")
        val message = details?.optString("message")?.takeIf { it.isNotEmpty() }
        activity.showContactErrorDialog(
            reason = "payment_${source}_$error",
            error = Exception(details?.toString() ?: error),
            additionalMessage = message
        )
    }

    /**
     * Asks the device for Google Pay. This build carries no Google Pay (Wallet) library, so the
     * device is never ready to pay with it.
     */
    class Client(context: Context) {
        /** The app the client asks for. */
        val appContext: Context = context.applicationContext

        /** Whether Google Pay can take a payment on this device: never, without the Wallet library. */
        fun isReadyToPay(): Boolean = WALLET_LIBRARY_PRESENT
    }

    /** The Google Pay client kept for the Stripe key it was made for (see [KeyCache]). */
    object Cache {
        /** The Stripe key the kept client is for. */
        var key: String? = null

        /** The client made for [key]; null once the key changed. */
        var client: Client? = null
    }

    /** The same as [Cache], under the names of the delivery screen. */
    object KeyCache {
        /** The Stripe key the kept client is for; see [Cache.key]. */
        var stripeKey: String?
            get() = Cache.key
            set(value) {
                Cache.key = value
            }

        /** The client kept for [stripeKey]; see [Cache.client]. */
        var cachedData: Client?
            get() = Cache.client
            set(value) {
                Cache.client = value
            }
    }

    companion object {
        /** The request code of Google Pay's payment sheet. */
        const val REQUEST_GOOGLE_PAY = 991

        /** The extra of Google Pay's answer that holds the card's token. */
        const val EXTRA_TOKEN = "token"

        /** Whether the app carries the Google Pay (Wallet) library: this build doesn't. */
        private const val WALLET_LIBRARY_PRESENT = false

        private const val STATE_AVAILABLE = "googlePayAvailable"
    }
}

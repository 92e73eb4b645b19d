package com.dorderio.app.utilities

import android.content.Context
import android.os.Bundle
import android.view.View
import api.ApiResponse
import androidx.fragment.app.DialogFragment
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.isOfflineStatus
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.scopeOf
import com.dorderio.flyers.R
import com.stripe.android.PaymentConfiguration
import com.stripe.android.createCardToken
import com.stripe.android.model.CardBrand
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import config.ConfigLoader
import kotlinx.coroutines.CancellationException
import logging.logException
import logging.logWarning
import org.json.JSONObject
import java.util.Calendar

/**
 * Paying for [product] by card: the card is checked on the device and turned into a Stripe token,
 * and the token goes to the server (`POST payment/gateway/stripe/process`), which charges it and
 * grants what was bought, or refuses. Nothing is granted on the device.
 */
interface Stripe {

    /** The store id of what is bought ("credits.1.1", "com.dorderio.pro.monthly.2" …). */
    val product: String

    /** What the user wanted when paying, for analytics and the server. */
    val reason: String

    /** The price shown, in US dollars; null while unknown. */
    val price: Double?

    /** The screen paying, for dialogs and sign-in. */
    val toolbarActivity: ToolbarActivity?

    /** The progress indicator shown while paying. */
    val progressView: View?

    /** Whether a tap outside closes the payment. */
    fun isDismissable(): Boolean

    /** Whether the back button closes the payment. */
    fun isDismissOnBack(): Boolean

    /** The title of the payment, as a string resource; null for [getPaymentTitle]. */
    fun getTitleResId(): Int?

    /** The title of the payment; null for none. */
    fun getPaymentTitle(): CharSequence?

    /** The card was turned into [token]: the payment can start. */
    fun onSuccess(token: Token)

    /** Starts paying with the card [token] (or a saved payment [source]). */
    fun startPurchase(token: String?, source: String? = null)

    /**
     * The server took the payment ([standardResponse] is its answer to [paymentParameters]); true
     * when the screen handled it.
     */
    fun onPurchaseComplete(standardResponse: JSONObject?, paymentParameters: JSONObject): Boolean

    /** The user chose another way to pay. */
    fun onPaymentMethodSelected(paymentMethod: PaymentMethod)

    /** Sets the payment's views up: its cancelling and the progress, hidden until it pays. */
    fun setUpContent(savedInstanceState: Bundle?) {
        (this as? DialogFragment)?.let { dialog ->
            dialog.isCancelable = isDismissOnBack()
            dialog.dialog?.setCanceledOnTouchOutside(isDismissable())
        }
        progressView?.visibility = View.GONE
    }

    /** Keeps what the payment needs when the screen is recreated. */
    fun saveStripeState(outState: Bundle) {
        outState.putString(STATE_PRODUCT, product)
        outState.putString(STATE_REASON, reason)
    }

    /**
     * Checks the card in [widget] and, when it is complete, pays with it ([onSuccess] gets its
     * token). An incomplete card shows which fields are wrong, and [onError] runs.
     */
    fun payWithCard(widget: CardMultilineWidget, onError: (() -> Unit)?) {
        val brand = checkedCardBrand(widget)
        if (brand == null) {
            onError?.invoke()
            return
        }
        onSuccess(com.stripe.android.Stripe(widget.context, publishableKey(widget.context)).createCardToken(brand))
    }

    /**
     * Sends the card [token] (or [source]) to the server with [params] (what is bought), and shows
     * its answer: a completed payment goes to [onPurchaseComplete]; a refused one says why.
     */
    fun processPayment(token: String?, source: String?, params: JSONObject) {
        val activity = toolbarActivity
        progressView?.visibility = View.VISIBLE
        params.put("reason", reason)
        token?.let { params.put("token", it) }
        source?.let { params.put("source", it) }

        scopeOf(this).launchSafely {
            val response = requestPayment(params)
            progressView?.visibility = View.GONE

            val json = response?.data as? JSONObject
            if (response != null && response.status < 300) {
                if (onPurchaseComplete(json, params)) {
                    Event("cmdNotifyPaymentSuccessful", product).post(0L)
                    activity.fetchCredit()
                    activity.updateUserRoles { updated -> if (updated && hasProAccess) notifyProUnlocked(activity) }
                }
            } else {
                val message = json?.optString("message")?.takeIf { it.isNotEmpty() }
                    ?: (response?.data as? String)?.takeIf { it.isNotBlank() }
                logWarning("Card payment of $product refused, status ${response?.status}: $message")
                if (response == null || isOfflineStatus(response.status)) activity.toastCheckConnectionOrError()
                else activity?.showMessage(message ?: activity.getString(R.string.we_could_not_process_your_request_at_this_time))
            }
        }
    }

    companion object {
        /**
         * The brand of the card in [widget] when the card is complete (number, expiry and security
         * code valid), else null; each wrong field shows its error.
         */
        fun checkedCardBrand(widget: CardMultilineWidget): CardBrand? {
            val number = widget.cardNumberEditText.text?.toString().orEmpty().filter { it.isDigit() }
            val expiry = widget.expiryDateEditText.text?.toString().orEmpty()
            val cvc = widget.cvcEditText.text?.toString().orEmpty().trim()

            val brand = cardBrandOf(number)
            val numberValid = number.length in 12..19 && luhnValid(number)
            val expiryValid = expiryValid(expiry)
            val cvcValid = cvc.length in brand.cvcLength && cvc.all { it.isDigit() }

            widget.cardNumberEditText.setShouldShowError(!numberValid)
            widget.expiryDateEditText.setShouldShowError(!expiryValid)
            widget.cvcEditText.setShouldShowError(!cvcValid)

            return if (numberValid && expiryValid && cvcValid) brand else null
        }

        /** The key the app set up for card payments, else the test key (which charges nothing) */
        fun publishableKey(context: Context): String = try {
            PaymentConfiguration.getInstance(context).publishableKey
        } catch (e: IllegalStateException) {
            context.getString(R.string.print_stripe_key_test)
        }

        /**
         * Sends the payment [params] to the server, which charges the card or refuses (`POST
         * payment/gateway/stripe/process`); null, logged, when the request could not be made.
         */
        suspend fun requestPayment(params: JSONObject): ApiResponse<Any>? = try {
            Dorderio.repository.request("payment/gateway/stripe/process", ConfigLoader.apiUrl(), params.toRequestBody())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logException(6, e)
            null
        }

        private const val STATE_PRODUCT = "stripeProduct"
        private const val STATE_REASON = "stripeReason"

        /** The card network of the card [number], from its first digits. */
        fun cardBrandOf(number: String): CardBrand = when {
            number.startsWith("34") || number.startsWith("37") -> CardBrand.AmericanExpress
            number.startsWith("4") -> CardBrand.Visa
            number.take(2).toIntOrNull() in 51..55 || number.take(4).toIntOrNull() in 2221..2720 -> CardBrand.MasterCard
            number.startsWith("6011") || number.startsWith("65") -> CardBrand.Discover
            number.take(4).toIntOrNull() in 3528..3589 -> CardBrand.JCB
            number.startsWith("36") || number.startsWith("300") || number.startsWith("38") -> CardBrand.DinersClub
            number.startsWith("62") -> CardBrand.UnionPay
            else -> CardBrand.Unknown
        }

        /** Whether the digits of [number] pass the Luhn check that every card number passes. */
        fun luhnValid(number: String): Boolean {
            var sum = 0
            number.reversed().forEachIndexed { i, c ->
                var d = c - '0'
                if (i % 2 == 1) {
                    d *= 2
                    if (d > 9) d -= 9
                }
                sum += d
            }
            return number.isNotEmpty() && sum % 10 == 0
        }

        /** Whether [expiry] ("MM/YY") is a month that hasn't ended yet. */
        fun expiryValid(expiry: String): Boolean {
            val parts = expiry.split('/')
            val month = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return false
            val year = parts.getOrNull(1)?.trim()?.toIntOrNull()?.let { if (it < 100) 2000 + it else it } ?: return false
            if (month !in 1..12) return false
            val now = Calendar.getInstance()
            val thisYear = now.get(Calendar.YEAR)
            val thisMonth = now.get(Calendar.MONTH) + 1
            return year > thisYear || (year == thisYear && month >= thisMonth)
        }
    }
}

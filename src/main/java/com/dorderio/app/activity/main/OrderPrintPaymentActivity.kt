/*
 * Runs the payment step of the print order flow. It picks a Stripe publishable key, restores or
 * chooses a payment method, and either reuses the stored address for billing or shows a separate
 * billing address form. After validateForm, continueWithShippingMethod starts a card payment or a
 * Google Pay request. The resulting token goes through submitToken to submitPayment, and
 * onPaymentConfirmation opens the confirmation screen. The payment method and the billing-address
 * flag survive recreation through the saved state bundle.
 */
package com.dorderio.app.activity.main

import analytics.Analytics
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.optStringNull as optStringOrNull
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.view.AutoCompleteEditText
import com.dorderio.core.view.TextInputEditText
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import config.ConfigLoader as BuildFlags
import extensions.withArguments as putArgs
import logging.logException
import helpers.updatePriceSummary
import intents.startActivity as openActivity
import org.json.JSONObject
import com.dorderio.app.model.Address
import com.dorderio.app.model.PrintOrder
import resources.color
import resources.getString as string

class OrderPrintPaymentActivity : OrderPrintAddressActivity(), GooglePay {
    /**
     * Becomes true once the user chooses a separate billing address. It decides whether
     * validateForm runs the inherited validation or reuses the stored address, and which address
     * views are visible.
     */
    private var differentBillingAddress = false

    val allowsSearch get() = false
    val productName = "Print"
    val stepIndex: Int? = 4
    val showsPaymentStep = true
    val allowsAddressEdit get() = true

    override val activity: ToolbarActivity
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is read before super.onCreate, so it is already set if the inherited setup reads
        // it. A bundle without the key gives false.
        differentBillingAddress = savedInstanceState?.getBoolean("DIFFERENT_BILLING_ADDRESS") == true

        // The test key is used only when the build is neither a release build nor aimed at the
        // production server. For example, a debug build against the production server still gets
        // the live key.
        val key = string(if (!BuildFlags.releaseBuild && !BuildFlags.productionServer) R.string.print_stripe_key_test else R.string.print_stripe_key_live)
        PaymentConfiguration.init(this, key)

        // If the Stripe key has changed, discard the cached GooglePay client
        if (key != GooglePay.Cache.key) {
            GooglePay.Cache.key = key
            GooglePay.Cache.client = null
        }

        super.onCreate(savedInstanceState)

        initGooglePay(savedInstanceState, this)

        // The saved ordinal indexes PaymentMethod.values(). A saved bundle without the key yields
        // ordinal 0. With no saved state, the current field (CARD by default) is reselected so the
        // views match it.
        selectPaymentMethod(savedInstanceState?.getInt("PAYMENT_METHOD")?.let { PaymentMethod.values()[it] } ?: paymentMethod)

        if (savedInstanceState == null)
            Analytics.logScreen("Order print payment")
    }

    override val layoutResId
        get() = R.layout.activity_order_print_payment

    /**
     * Marks billing as different, copies the chosen details into the current address, and creates
     * a fresh address when none is given. If this.address is null, the copy does nothing. It then
     * shows the billing form views.
     */
    override fun setSelectedAddress(address: Address?) {
        differentBillingAddress = true

        this.address?.details = address?.details

        if (address == null) {
            this.address = createAddress()
        }

        if (phoneNumberRequired) {
            findViewById<View>(R.id.tilPhoneNumber).visibility = View.VISIBLE
        }

        findViewById<View>(R.id.flAddress).visibility = View.VISIBLE
        findViewById<View>(R.id.bEnterFullAddress).visibility = View.VISIBLE
        findViewById<View>(R.id.bEnterBillingAddress).visibility = View.GONE
    }

    override fun onGooglePayAvailable() {
        findViewById<View>(R.id.tilPaymentMethod).visibility = View.VISIBLE
        // Google Pay becomes the selection only while the card widget's tag is null; otherwise the
        // current method is kept.
        if (cardInput.tag == null) {
            selectPaymentMethod(PaymentMethod.GOOGLE_PAY)
        }
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        super<OrderPrintAddressActivity>.onRestoreState(savedInstanceState)
        super<GooglePay>.onRestoreState(savedInstanceState)

        // The step needs a shipping method and either an address or a separate billing form. If
        // either is missing, it logs each missing part, shows an error toast and finishes, and the
        // return skips all view wiring.
        if ((address == null && !differentBillingAddress) || shippingMethod == null) {
            if (address == null && !differentBillingAddress)
                logException(Exception("Address null in order print payment"))

            if (shippingMethod == null)
                logException(Exception("Shipping method null in order print payment"))

            toastRequestProcessingError()
            finish()
            return
        }

        if (savedInstanceState == null) {
            showAddress()
        }

        // These visibilities mirror setSelectedAddress: the billing form appears only with a
        // different billing address, and the enter-billing-address button is shown exactly when
        // the form is hidden.
        findViewById<View>(R.id.tilPhoneNumber).visibility = if (differentBillingAddress && phoneNumberRequired) View.VISIBLE else View.GONE
        findViewById<View>(R.id.flAddress).visibility = if (differentBillingAddress) View.VISIBLE else View.GONE
        findViewById<View>(R.id.bEnterFullAddress).visibility = if (differentBillingAddress) View.VISIBLE else View.GONE
        findViewById<View>(R.id.bEnterBillingAddress).visibility = if (differentBillingAddress) View.GONE else View.VISIBLE
        findViewById<View>(R.id.bEnterBillingAddress).setOnClickListener {
            editBillingAddress(printOrder.address)
        }

        // On touch release, while the toolbar is enabled, this opens the payment method dialog and
        // consumes the touch. The activity's hash code is passed as the item so that
        // onEventMainThread can match the reply against hashCode().
        findViewById<TextInputEditText>(R.id.etPaymentMethod).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP && isToolbarEnabled) {
                showDialogFragmentDefaults(DialogScreen.PAYMENT_METHODS.create().apply {
                    putArgs("item" to this@OrderPrintPaymentActivity.hashCode().toLong(), "argGooglePay" to true)
                })
                v.performClick()
                true
            } else
                false
        }

        findViewById<View>(R.id.bOrder).setOnClickListener {
            confirmOrder()
        }

        // The non-null assertion holds because a null shipping method already returned above.
        printOrder.updatePriceSummary(shippingMethod!!, findViewById(R.id.tvCopies), findViewById(R.id.tvProductPrice), findViewById(R.id.tvDescription),
            findViewById(R.id.tvShippingTime), findViewById(R.id.tvShippingPrice), findViewById(R.id.tvShippingMethod), findViewById(R.id.tvPrice))
    }

    override fun onEventMainThread(event: Event) {
        when (event.type) {
            "cmdExecuteAction" -> {
                // Only events carrying this activity's hash code change the method. Other
                // cmdExecuteAction events are dropped here and are not passed to super.
                if (event.number == hashCode())
                    selectPaymentMethod(event.data as PaymentMethod)
            }
            else -> super.onEventMainThread(event)
        }
    }

    override fun onPaymentMethodSelected(paymentMethod: PaymentMethod) {
        // Reselecting the same method is skipped, which avoids redundant view updates.
        if (paymentMethod != this.paymentMethod)
            selectPaymentMethod(paymentMethod)
    }

    private var paymentMethod = PaymentMethod.CARD

    override val paymentMethodType: String
        get() = paymentMethod.type

    /**
     * Updates the label and the icon, tinting it only for CARD, and shows the card widget only for
     * CARD. With a card, the IME action on address and postcode is Next, leading on toward the
     * card fields. Otherwise it is Done, which calls confirmOrder.
     */
    fun selectPaymentMethod(paymentMethod: PaymentMethod) {
        this.paymentMethod = paymentMethod
        findViewById<TextInputEditText>(R.id.etPaymentMethod).setText(paymentMethod.titleRes)

        findViewById<TextInputLayout>(R.id.tilPaymentMethod).apply {
            setStartIconDrawable(paymentMethod.iconRes)
            setStartIconTintList(when (paymentMethod) {
                PaymentMethod.CARD -> ColorStateList.valueOf(color(R.color.iconActive))
                else -> null
            })
        }

        findViewById<CardMultilineWidget>(R.id.cardInput).visibility = if (paymentMethod == PaymentMethod.CARD) View.VISIBLE else View.GONE

        val imeAction = if (paymentMethod == PaymentMethod.CARD) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        findViewById<AutoCompleteEditText>(R.id.etAddress).imeOptions = imeAction
        findViewById<TextInputEditText>(R.id.etPostcode).imeOptions = imeAction

        if (paymentMethod == PaymentMethod.CARD) {
            findViewById<AutoCompleteEditText>(R.id.etAddress).setOnEditorActionListener(null)
            findViewById<TextInputEditText>(R.id.etPostcode).setOnEditorActionListener(null)
        } else {
            findViewById<AutoCompleteEditText>(R.id.etAddress).onImeAction { confirmOrder() }
            findViewById<TextInputEditText>(R.id.etPostcode).onImeAction { confirmOrder() }
        }
    }

    /**
     * Billing addresses are never stored as saved addresses.
     */
    override fun setSavedAddress(address: Address) = Unit

    override fun applyOrderAddress(order: PrintOrder, address: Address) {
        // At this step the address only sets the billing details, not the delivery address.
        order.billingDetails = address.details
    }

    /**
     * Stores the address and shipping method, then requires the method's uid. A card pays through
     * cardInput.pay(null), and any other method starts Google Pay, which needs the order id and
     * email to be non-null. A missing uid reports an error carrying the order JSON plus the chosen
     * shipping method.
     */
    override fun continueWithShippingMethod(address: Address, shippingMethod: ShippingMethod) {
        this.address = address
        this.shippingMethod = shippingMethod
        val uid = shippingMethod.uid
        if (uid != null) {
            when (paymentMethod) {
                PaymentMethod.CARD -> cardInput.pay(null)
                else -> startGooglePay(printOrder.id!!, address.email!!)
            }
        } else {
            onPaymentError("print_api", "missing_print_order_uid", JSONObject(printOrder.toJsonString()).apply {
                put("user_selected_shipping_method", JSONObject(shippingMethod.toJsonString()))
            })
        }
    }

    /**
     * Without a separate billing address, the inherited validation is skipped and the stored
     * address is reused. If the address or shipping method is null, nothing happens.
     */
    override fun validateForm() {
        if (differentBillingAddress)
            super.validateForm()
        else {
            val address = address
            if (address != null && shippingMethod != null)
                continueWithShippingMethod(address, shippingMethod!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the inherited handling first and then to the Google Pay handling.
        handleGooglePayResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveGooglePayState(outState)
        // The ordinal is stored, so reordering PaymentMethod changes what an old saved state
        // restores.
        outState.putInt("PAYMENT_METHOD", paymentMethod.ordinal)
        outState.putBoolean("DIFFERENT_BILLING_ADDRESS", differentBillingAddress)
    }

    override lateinit var googlePayClient: GooglePay.Client

    /**
     * Returns null while the config is not loaded. The backing field is returned only when
     * print.google_pay_enabled is true; otherwise the result is false. The flag defaults to true
     * only for non-release builds on a non-production server, so a release build whose config
     * lacks the flag gets false.
     */
    override var googlePayAvailable: Boolean? = null
        get() = if (Dorderio.config == null) null
        else if (Dorderio.config?.optJSONObject("print")?.optBoolean("google_pay_enabled", !BuildFlags.releaseBuild && !BuildFlags.productionServer) == true) field
        else false

    override fun onSuccess(result: Token) {
        submitToken(result.id)
    }

    override fun submitToken(token: String?, extra: String?) {
        // The order reference joins the print order id and the shipping uid; for example, id 42
        // and uid std give "42-std".
        submitPayment(token, extra, JSONObject().put("order", "${printOrder.id}-${shippingMethod!!.uid}"), paymentMethod)
    }

    /**
     * Success requires an id in the response. The id, the serialized order and the shipping method
     * go to the confirmation screen, and cmdCancelPrintFlow is posted. Without an id, it reports
     * an error and returns false.
     */
    override fun onPaymentConfirmation(jo: JSONObject?, joParams: JSONObject): Boolean {
        val id = jo?.optStringOrNull("id")
        return if (id != null) {
            val args = arrayOf("item" to id, "argPrintOrder" to printOrder.toJsonString(), "argPrintShippingMethod" to shippingMethod!!.toJsonString())
            openActivity(this, OrderPrintConfirmationActivity::class.java, *args)
            Event("cmdCancelPrintFlow").post(0L)
            true
        } else {
            onPaymentError("print_api", "missing_payment_confirmation_id", jo)
            false
        }
    }

    override val cardInput: CardMultilineWidget
        get() = findViewById(R.id.cardInput)

    override val progressView: View?
        get() = findViewById(R.id.progressMain)

    override val billingRegion get() = printOrder.pricing?.region

    override val printOptionsKey: String
        get() = printOrder.let { "print_size_${it.size}_paper_${it.paper}_coating_${it.coating}" }

    /**
     * Adds the shipping price (0 without a method) to the pricing price; for example, 12.5 plus
     * 3.0 gives 15.5. The result is null when the order has no pricing or price.
     */
    override val totalPrice: Double?
        get() = printOrder.pricing?.price?.toDouble()?.plus(shippingMethod?.price ?: 0.0)
}

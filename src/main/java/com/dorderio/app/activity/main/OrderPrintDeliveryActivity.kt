/*
 * This screen lets the user choose a shipping method for a print order after an address is set,
 * building on OrderPrintAddressActivity. Creation sets the payment key. Restoring state wires the
 * continue button and either starts an address update or shows the saved address. setSavedAddress
 * turns the order's estimate options into a radio group and a price column kept index-aligned. It
 * preselects one method, and ShippingCheckedChangeListener keeps the selected method and total in
 * step. Continuing logs the method and opens the payment screen with the order, address and method
 * passed as JSON strings.
 */
package com.dorderio.app.activity.main

import analytics.Analytics
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.core.view.get
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.getCurrencyFormat
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.inflateView as inflate
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.stripe.android.PaymentConfiguration
import config.ConfigLoader as AppConfig
import intents.createIntent
import kotlinx.android.synthetic.main.activity_order_print_delivery.*
import com.dorderio.app.model.Address
import com.dorderio.app.model.PrintOrder
import resources.getString as formatStringResource
import resources.quantityString as quantityStringResource
import resources.getString as stringResource

class OrderPrintDeliveryActivity : OrderPrintAddressActivity() {
    override val layoutResId: Int
        get() = R.layout.activity_order_print_delivery

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The event is logged only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null)
            Analytics.logEvent("Order print delivery")

        // The test key is used unless one of the two flags is set
        val stripeKey = stringResource(
                if (!AppConfig.isProduction && !AppConfig.isRelease) R.string.print_stripe_key_test
                else R.string.print_stripe_key_live
        )

        PaymentConfiguration.init(this, stripeKey)

        // Data cached for a previous key is dropped
        if (stripeKey != GooglePay.KeyCache.stripeKey) {
            GooglePay.KeyCache.stripeKey = stripeKey
            GooglePay.KeyCache.cachedData = null
        }
    }

    override fun onRestoreState(savedState: Bundle?) {
        super.onRestoreState(savedState)

        bContinue.setOnClickListener { confirmOrder() }

        // With no selected address, an address update is started and the selection is cleared.
        // With one, its estimate and shipping options are shown at once.
        when (val address = selectedAddress) {
            null -> {
                updateAddressAndOrder()
                selectAddress(null)
            }
            else -> setSavedAddress(address)
        }
    }

    /**
     * This is left empty on purpose, so a selection alone does not redraw this screen; only
     * setSavedAddress does.
     */
    override fun setSelectedAddress(address: Address?) {
    }

    /**
     * This has three outcomes. An estimate with shipping methods fills the method lists and
     * enables continue. An estimate without methods clears the lists. No estimate also hides the
     * estimate block. The last two revert continue to defaultContinueEnabled.
     */
    override fun setSavedAddress(address: Address) {
        printOrder.estimate?.let { estimate ->
            val currencyFormat = getCurrencyFormat(estimate.currency)

            // The total is the price plus the shipping price, with a missing shipping price
            // counted as zero; for example, 10 and 2.5 show as 12.5. A null price leaves the text
            // null.
            tvTotal.text = estimate.price?.let { currencyFormat.format(it.toDouble() + (estimate.shippingPrice ?: 0.0)) }
            llEstimate.visibility = View.VISIBLE

            val options = printOrder.options

            if (options != null) {
                // An empty method list is handled the same as a missing one.
                val shippingMethods = options.shippingMethods?.takeIf { it.isNotEmpty() }

                if (shippingMethods != null) {
                    // One radio button and one price view per shipping method
                    while (rgShippingMethods.childCount > shippingMethods.size) {
                        rgShippingMethods.removeViewAt(0)
                        llShippingPrices.removeViewAt(0)
                    }

                    while (rgShippingMethods.childCount < shippingMethods.size) {
                        val methodView: View = rgShippingMethods.inflate(R.layout.item_shipping_method)
                        // The generated id keys radioButtonsById and is what the paired price
                        // view's click listener checks.
                        val childId = View.generateViewId()
                        methodView.id = childId
                        rgShippingMethods.addView(methodView)

                        val priceView: View = llShippingPrices.inflate(R.layout.item_shipping_method_price)
                        priceView.id = View.generateViewId()
                        priceView.setOnClickListener(ShippingPriceClickListener(childId, this))
                        llShippingPrices.addView(priceView)
                    }

                    val radioButtonsById = SparseArray<ShippingMethod>()
                    var idxRadioButtonToCheck = -1

                    shippingMethods.forEachIndexed { index, shippingMethod ->
                        val workingDays = if (shippingMethod.minDays == null || shippingMethod.maxDays == null || shippingMethod.minDays == shippingMethod.maxDays)
                            quantityStringResource(
                                    R.plurals.p_days,
                                    shippingMethod.minDays ?: shippingMethod.maxDays ?: 0
                            )
                        else
                            quantityStringResource(
                                    R.plurals.p_d2_to_d1_days,
                                    shippingMethod.maxDays!!,
                                    shippingMethod.minDays
                            )

                        // Children are reached by index, which relies on the list and both
                        // containers having been made the same size above.
                        rgShippingMethods[index].let {
                            radioButtonsById.put(it.id, shippingMethod)

                            (it as TextView).text = shippingMethod.name?.let { name ->
                                formatStringResource(
                                        R.string.s1_s2_in_brackets,
                                        name,
                                        workingDays
                                )
                            } ?: formatStringResource(R.string.shipping_s_in_brackets, workingDays)

                            (llShippingPrices[index] as TextView).text = shippingMethod.price?.let { price -> currencyFormat.format(price) }
                        }
                    }

                    // The listener is set before the check below, so that check can set the
                    // selected method and total. RadioGroup only notifies when the checked id
                    // changes.
                    rgShippingMethods.setOnCheckedChangeListener(ShippingCheckedChangeListener(printOrder, radioButtonsById, currencyFormat, this))

                    if (selectedShippingMethod != null)
                        // A previous selection is matched by id, and indexOfFirst gives -1 when it
                        // is no longer offered.
                        idxRadioButtonToCheck = shippingMethods.indexOfFirst { it.id == selectedShippingMethod!!.id }

                    // Without a previous selection the cheapest method is preselected
                    if (idxRadioButtonToCheck < 0) {
                        // A null price ranks as Double.MAX_VALUE, so any priced method wins. With
                        // prices [null, 4.0, 2.5], index 2 is checked, and indexOf returns the
                        // first equal method.
                        val cheapestMethod = shippingMethods.minByOrNull { it.price ?: Double.MAX_VALUE }
                        idxRadioButtonToCheck = shippingMethods.indexOf(cheapestMethod)
                    }

                    if (idxRadioButtonToCheck < 0)
                        idxRadioButtonToCheck = 0

                    rgShippingMethods.check(rgShippingMethods[idxRadioButtonToCheck].id)

                    // Continue is enabled whenever methods are shown, whatever
                    // defaultContinueEnabled says.
                    bContinue.isEnabled = true

                    return
                }
            }

            // This is reached when there is an estimate but no options or no methods.
            rgShippingMethods.removeAllViews()
            llShippingPrices.removeAllViews()
            bContinue.isEnabled = defaultContinueEnabled
        } ?: run {
            llEstimate.visibility = View.GONE
            rgShippingMethods.removeAllViews()
            llShippingPrices.removeAllViews()
            bContinue.isEnabled = defaultContinueEnabled
        }
    }

    fun setContinueEnabled(value: Boolean) {
        // Since && binds tighter, continue stays enabled even when value is false, as long as an
        // estimate exists with at least one shipping method.
        bContinue.isEnabled = value || printOrder.estimate != null && !printOrder.options?.shippingMethods.isNullOrEmpty()
    }

    override fun applyOrderAddress(printOrder: PrintOrder, address: Address) {
        // The same address id is used for both shipping and billing.
        printOrder.shippingAddressId = address.id
        printOrder.billingAddressId = address.id
    }

    override fun continueWithShippingMethod(address: Address, method: ShippingMethod) {
        // The method is serialized and read back as a map without "promise_uid" for the event
        // parameters. If reading back gives null, a single placeholder entry is logged instead.
        val paramsAnalytics = method.toJsonString().deserializeWithDefaults(object : TypeToken<MutableMap<String, Any?>>() {})
            ?.apply { remove("promise_uid") }
            ?: mapOf("method" to "deserialization_error")

        Analytics.logEventWithParams(
            "Print with shipping",
            paramsAnalytics
        )

        // The order, address and method travel as JSON strings under the arg keys, and the payment
        // screen is started for a result.
        startActivityForResult(
            createIntent(
                this,
                OrderPrintPaymentActivity::class.java,
                arrayOf<Pair<String, Any?>>(
                    "argPrintOrder" to printOrder.toJsonString(),
                    "argPrintAddress" to address.toJsonString(),
                    "argPrintShippingMethod" to method.toJsonString()
                )
            ),
            9002
        )
    }
}

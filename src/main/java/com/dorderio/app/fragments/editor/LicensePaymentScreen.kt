/*
 * Abstract recycler fragment that implements LicensePayment for a cart of licenseable items,
 * mostly by forwarding interface calls to helpers such as processPayment, startStripe and
 * handleLicenseResult. The cart is read from the "argLicenseables" argument in onCreate and
 * written back to the arguments in onViewReady, so a recreated fragment sees the edited cart.
 * Lifecycle hooks call the payment setup before the superclass in onCreate and onActivityCreated,
 * and handle Google Pay results after it. Emptying the cart or licensing successfully leaves the
 * screen through goBack.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.handleLicensedAssets
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.putTyped
import com.dorderio.flyers.R
import com.stripe.android.Stripe
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import com.dorderio.core.util.toolbarActivity
import org.json.JSONObject

abstract class LicensePaymentScreen : RecyclerFragment<Licenseable>(), LicensePayment {

    override var skipPayment = false

    override lateinit var licensed: List<Licenseable>

    override lateinit var previouslyLicensedAssets: List<BrandKitAsset>

    override lateinit var licenseables: MutableList<Licenseable>

    /**
     * Reads pass the stored value through paymentResultOrDefault, so the getter can return
     * something other than what was last assigned.
     */
    override var paymentResult: Boolean? = null
        get() = paymentResultOrDefault(field)

    override lateinit var googlePayClient: GooglePay.Client

    /**
     * Every assignment refreshes the payment views, so selectPaymentMethod assigns only when the
     * method actually changes.
     */
    override var paymentMethod = PaymentMethod.CARD
        set(value) {
            field = value
            refreshPaymentViews()
        }

    /**
     * Fixed limits for this screen: at most 4 licenses, priced in USD.
     */
    override val maxLicenses: Int? get() = 4

    override val currencyCode: String get() = "USD"

    override val analyticsName: String get() = "Licensing"

    override lateinit var productVar: String

    override fun isSheetDismissible() = false

    override fun refreshPaymentState() {
        updatePaymentState()
    }

    /**
     * Also reports hidden when the fragment has no view, because a null visibility never equals
     * VISIBLE.
     */
    override fun isPaymentViewHidden(): Boolean = progressView?.visibility != View.VISIBLE

    override fun setPaymentLoading(loading: Boolean) {
        setLoading(loading)
        // Once loading ends, the payment state is reset with false.
        if (!loading) {
            resetPayment(false)
        }
    }

    override fun refreshUi() {
        refreshPaymentViews()
    }

    override fun onStripeReset() {
        resetStripe()
    }

    override fun removeFromCart(licenseId: String) {
        // removeAll drops every entry with this licenseId, duplicates included, and returns true
        // only if something was removed; only then are the license and the list updated.
        if (licenseables.removeAll { ltb -> ltb.licenseId == licenseId }) {
            removeLicense(licenseId)
            reload()
        }
        // An empty cart closes the screen unless payment is being skipped.
        if (licenseables.isEmpty() && !skipPayment)
            goBack()
    }

    override fun showPaymentMessage(message: String, isError: Boolean) {
        showMessage(message, isError)
    }

    override fun onPaymentError(errorSource: String?, error: String?) {
        handlePaymentError(errorSource, error)
    }

    override fun showsUpNavigation() = false

    override fun createStripe(key: String): Stripe = createStripeInstance(key)

    override fun selectPaymentMethod(method: PaymentMethod) {
        if (method != paymentMethod) paymentMethod = method
    }

    override val paymentMethodName: String get() = paymentMethod.flow

    override fun onStripeError(errorSource: String, error: String, response: JSONObject?) {
        reportStripeError(errorSource, error, response)
    }

    /**
     * Both checks come from isFree and are always opposites.
     */
    override fun isPaymentRequired() = !isFree()

    override fun isFreeCart() = isFree()

    override fun startPayment() {
        // Starts with the current method and the fixed arguments null and false.
        processPayment(paymentMethod, null, false)
    }

    override fun payWithCard(widget: CardMultilineWidget, onError: (() -> Unit)?) {
        payWithCardWidget(widget, onError)
    }

    override fun onPaymentDismissed() {

    }

    override fun getSelectedLicenseables() = licenseables

    override val totalAmount: Double? get() = computeTotalAmount()

    override val progressView: View? get() = view?.findViewById(R.id.progressMain)

    override fun startStripePayment(
        clientSecret: String?,
        stripeId: String?,
        joParams: JSONObject,
        method: PaymentMethod,
        test: Boolean,
        googlePay: Boolean
    ) {
        startStripe(clientSecret, stripeId, joParams, method, test, googlePay)
    }

    override fun refreshPayment() {
        refreshPaymentData()
    }

    override fun handlePaymentResponse(response: JSONObject?, joParams: JSONObject): Boolean {
        processResponse(response, joParams)

        // Always reports the response as handled, whatever processResponse did.
        return true
    }

    override val hostActivity: ToolbarActivity? get() = toolbarActivity

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The !! throws if the fragment is not attached to a ToolbarActivity.
        onActivityCreatedPayment(savedInstanceState, toolbarActivity!!)

        super.onActivityCreated(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        handleGooglePayResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing argument gives an empty cart, which onViewCreated then handles by going back.
        licenseables = arguments?.getDeserialized<MutableList<Licenseable>>("argLicenseables", LicenseablesListTypeToken()) ?: arrayListOf()

        onCreatePayment(savedInstanceState)

        super.onCreate(savedInstanceState)
    }

    override fun onError(e: Exception) = handleError(e)

    override fun onLicenseResult(
        assetsByLicenseId: Map<String, Collection<BrandKitAsset>>,
        assets: List<BrandKitAsset>,
        joParams: JSONObject,
        success: Boolean
    ) {
        if (success) {
            // The union is a set, so an asset both newly and previously licensed is passed only
            // once. On failure with skipPayment set, payment is started instead, and
            // handleLicenseResult runs in every case.
            activity?.handleLicensedAssets(assets union previouslyLicensedAssets)
            goBack()
        } else if (skipPayment)
            startPayment()

        handleLicenseResult(assetsByLicenseId, assets, joParams, success)
    }

    override fun onEventMainThread(event: Event) {
        handlePaymentEvent(event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        savePaymentState(outState)
    }

    override fun onSuccess(result: Token) {
        // Only the token id is passed on.
        handleToken(result.id)
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        initRecycler(savedInstanceState)

        // Data loads only while the fragment is visible to the user; payment state is restored
        // either way.
        if (userVisible)
            loadData()

        restorePayment(savedInstanceState)

        if (licenseables.isEmpty())
            goBack()
    }

    override fun onViewReady() {
        // Stores the current cart under the key onCreate reads, so removals survive recreation.
        arguments?.run { putTyped("argLicenseables", licenseables, LicenseablesTypeToken()) }
        refreshPaymentViews()
        refreshPaymentData()
    }

}

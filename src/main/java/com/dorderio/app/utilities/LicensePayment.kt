package com.dorderio.app.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.isOfflineStatus
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.iToast
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.loadAsap
import com.dorderio.core.util.scopeOf
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.PaymentConfiguration
import com.stripe.android.createCardToken
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget
import common.defaultPrefs
import config.ConfigLoader
import kotlinx.coroutines.CancellationException
import logging.logException
import logging.logWarning
import org.json.JSONArray
import org.json.JSONObject
import java.util.WeakHashMap
import com.stripe.android.Stripe as StripeClient

/**
 * Licensing the stock media placed in a design: the list of [licenseables] (the cart), paid for
 * with the user's credits when they cover it ([hasEnoughCredits]) or by card, then the licenses
 * obtained from the server (`POST business/marketplace/licences`), which hands over the licensed
 * files as brand kit assets ([processAssets], [onLicensed]). The card is only turned into a token
 * here; the server charges it (`POST payment/gateway/stripe/process`) and decides what is
 * licensed. Nothing is licensed or marked paid on the device.
 *
 * Implemented by the payment activity ([com.dorderio.app.activity.main.LicensePaymentActivity])
 * and the payment screen of the editor
 * ([com.dorderio.app.fragments.editor.LicensePaymentScreen]), which name several members
 * differently: such members come in pairs here, each pointing at the other by default, so each
 * implementer overrides the name it uses.
 */
interface LicensePayment {

    // region What the implementers keep

    /** The store product the licenses are bought as, sent with the payment. */
    var productVar: String

    /** The items still to license (the cart). */
    var licenseables: MutableList<Licenseable>

    /** The items licensed on this screen so far. */
    var licensed: List<Licenseable>

    /** The licensed files of earlier steps of this screen, handed over with the last ones. */
    var previouslyLicensedAssets: List<BrandKitAsset>

    /** The Google Pay client of this screen; set in [setUpPayment]. */
    var googlePayClient: GooglePay.Client

    /** The way of paying chosen. */
    var paymentMethod: PaymentMethod

    /** The brand kit the licensed files go to. */
    var brandKitContext: BrandKitContext

    /** The progress indicator of the screen (see [progressView] for the activity's name). */
    val progressView: View?

    /** The field showing the way of paying. */
    val etPaymentMethod: EditText?

    /** The frame of [etPaymentMethod]. */
    val tilPaymentMethod: TextInputLayout?

    /** The button choosing the brand kit the files go to. */
    val bContext: TextView?

    /** The total to pay. */
    val tvPrice: TextView?

    /** The user's credit balance. */
    val tvAvailableCredits: TextView?

    /** The button buying more credits. */
    val bBuyCredit: TextView?

    /** The button paying and licensing. */
    val bOrder: TextView?

    /** The card form. */
    val cardInput: CardMultilineWidget?

    // endregion

    // region Pairs of names (activity name / screen name)

    /** Whether the screen stays open once the cart is empty (the screen's [skipPayment]). */
    var emptyAllowed: Boolean
        get() = skipPayment
        set(value) {
            skipPayment = value
        }

    /** See [emptyAllowed]; when set, licensing also goes on to payment at once. */
    var skipPayment: Boolean
        get() = emptyAllowed
        set(value) {
            emptyAllowed = value
        }

    /**
     * The server's answer on whether this account may license more items now: null until it
     * answered, false once it refused for the account's license limit (the screen's
     * [paymentResult]).
     */
    var licenseLimitChecked: Boolean?
        get() = paymentResult
        set(value) {
            paymentResult = value
        }

    /** See [licenseLimitChecked]. */
    var paymentResult: Boolean?
        get() = licenseLimitChecked
        set(value) {
            licenseLimitChecked = value
        }

    /** How many items one license request asks for at most (the screen's [maxLicenses]). */
    fun spanCount(): Int? = maxLicenses

    /** See [spanCount]. */
    val maxLicenses: Int? get() = spanCount()

    /** The currency of the prices (the screen's [currencyCode]). */
    val paymentCurrency: String get() = currencyCode

    /** See [paymentCurrency]. */
    val currencyCode: String get() = paymentCurrency

    /** Why the user pays, sent with the payment (the screen's [analyticsName]). */
    val paymentReason: String get() = analyticsName

    /** See [paymentReason]. */
    val analyticsName: String get() = paymentReason

    /** The flow code of the way of paying (the screen's [paymentMethodName]). */
    val paymentFlow: String get() = paymentMethodName

    /** See [paymentFlow]. */
    val paymentMethodName: String get() = paymentMethod.flow

    /** The list of the cart: every implementer is a recycler of [Licenseable]s. */
    @Suppress("UNCHECKED_CAST")
    val licenseRecycler: Recycler<Licenseable>?
        get() = this as? Recycler<Licenseable>

    /** The activity the payment runs in. */
    val hostActivity: ToolbarActivity? get() = licenseRecycler?.toolbarActivity

    /** [hostActivity], as the helpers name it. */
    val activityOrNull: Activity? get() = hostActivity ?: licenseRecycler?.activity

    /** The progress indicator (the screen's [progressView]). */
    fun progressView(): View? = progressView

    /** [progressView], as the helpers name it. */
    fun loadingView(): View? = progressView()

    /** The items to license (the screen's [getSelectedLicenseables]). */
    fun itemsToLicense(): List<Licenseable> = getSelectedLicenseables()

    /** See [itemsToLicense]. */
    fun getSelectedLicenseables(): List<Licenseable> = licenseables

    /** The items to license, as the click listener names them. */
    val licenses: List<Licenseable> get() = itemsToLicense()

    /** How many items are to license. */
    val itemCount: Int get() = itemsToLicense().size

    /** Whether the card has to pay (the screen's [isPaymentRequired]). */
    fun needsPayment(): Boolean = isPaymentRequired()

    /** See [needsPayment]. */
    fun isPaymentRequired(): Boolean = !hasEnoughCredits()

    /** Whether nothing is left for the card to pay (the screen's [isFreeCart]). */
    fun isFree(): Boolean = hasEnoughCredits()

    /** See [isFree]. */
    fun isFreeCart(): Boolean = isFree()

    /** Pays with the way chosen (the activity's [checkout] and the screen's [startPayment]). */
    fun checkout() = startPayment()

    /** See [checkout]. */
    fun startPayment() = pay(paymentMethod)

    /** The user removed [licenseId] from the cart (the screen's [removeFromCart]). */
    fun onRemoveFromCart(licenseId: String) = removeFromCart(licenseId)

    /** See [onRemoveFromCart]. */
    fun removeFromCart(licenseId: String) {
        if (licenseables.removeAll { it.licenseId == licenseId })
            removeLicenseable(licenseId)
        if (licenseables.isEmpty() && !emptyAllowed)
            activityOrNull?.finish()
    }

    /** The cart changed: the views and the price follow (the screen's [onViewReady]). */
    fun onLicenseablesChanged() = onViewReady()

    /** See [onLicenseablesChanged]. */
    fun onViewReady() {
        refreshPaymentViews()
        refreshPaymentData()
    }

    /** Shows [message] (the screen's [showPaymentMessage]). */
    fun showPaymentMessage(message: String, isError: Boolean) = showMessage(message, isError)

    /** Shows [message]; an error also ends the payment in progress. */
    fun showMessage(message: String, isError: Boolean) {
        activityOrNull.iToast(message)
        if (isError)
            setPaymentLoading(false)
    }

    /** The payment failed at [errorSource] with [error] (the screen's [onPaymentError]). */
    fun onPaymentError(errorSource: String?, error: String?) = handlePaymentError(errorSource, error)

    /** See [onPaymentError]. */
    fun handlePaymentError(errorSource: String?, error: String?) {
        logWarning("License payment failed at $errorSource: $error")
        setPaymentLoading(false)
        val activity = activityOrNull ?: return
        activity.showContactErrorDialog(
            reason = "license_payment_${errorSource}_$error",
            error = Exception("$errorSource: $error"),
            additionalMessage = error
        )
    }

    /** The card processor refused with [error] ([response]: its answer). */
    fun onStripeError(errorSource: String, error: String, response: JSONObject?) = reportStripeError(errorSource, error, response)

    /** See [onStripeError]. */
    fun reportStripeError(errorSource: String, error: String, response: JSONObject?) {
        logWarning("License payment refused at $errorSource: $error ${response ?: ""}")
        showMessage(response?.optString("message")?.takeIf { it.isNotEmpty() } ?: error, true)
    }

    /** Something failed on the way (the screen's [onError]). */
    fun onError(e: Exception) = handleError(e)

    /** See [onError]. */
    fun handleError(e: Exception) {
        logException(6, e)
        setPaymentLoading(false)
        activityOrNull.toastRequestProcessingError()
    }

    /** Pays with the card in [widget] (the screen's [payWithCard]). */
    fun payWithCard(widget: CardMultilineWidget, onError: (() -> Unit)?) = payWithCardWidget(widget, onError)

    /**
     * Checks the card in [widget] and, when it is complete, turns it into a token for [onSuccess].
     * An incomplete card shows which fields are wrong, and [onError] runs.
     */
    fun payWithCardWidget(widget: CardMultilineWidget, onError: (() -> Unit)?) {
        val brand = Stripe.checkedCardBrand(widget)
        if (brand == null) {
            onError?.invoke()
            return
        }
        val key = Stripe.publishableKey(widget.context)
        onSuccess(createStripe(key).createCardToken(brand))
    }

    /** The card processor's client for [key] (the screen's [createStripe]). */
    fun createStripe(key: String): StripeClient = createStripeInstance(key)

    /** See [createStripe]. */
    fun createStripeInstance(key: String): StripeClient = StripeClient(activityOrNull!!, key)

    /** The card became [result]: the payment goes to the server. */
    fun onSuccess(result: Token) = payWithToken(result.id)

    /** The screen's name of [payWithToken]. */
    fun handleToken(token: String) = payWithToken(token)

    /** The server took the payment ([joResult]): the licenses follow (the screen's [handlePaymentResponse]). */
    fun onPaymentSuccess(joResult: JSONObject?, joParams: JSONObject): Boolean = handlePaymentResponse(joResult, joParams)

    /** See [onPaymentSuccess]. */
    fun handlePaymentResponse(response: JSONObject?, joParams: JSONObject): Boolean {
        licenseAfterPayment(response, joParams)
        return true
    }

    /** The screen's name of [licenseAfterPayment]. */
    fun processResponse(response: JSONObject?, joParams: JSONObject) = licenseAfterPayment(response, joParams)

    /** The helpers' name of [licenseAfterPayment]. */
    fun resumeAfterPurchase(joResponse: JSONObject, joParams: JSONObject) = licenseAfterPayment(joResponse, joParams)

    /** Starts a card payment the processor set up ([clientSecret], [stripeId]) (the screen's [startStripePayment]). */
    fun startStripePayment(clientSecret: String?, stripeId: String?, joParams: JSONObject, method: PaymentMethod, test: Boolean, googlePay: Boolean) =
        startStripe(clientSecret, stripeId, joParams, method, test, googlePay)

    /** See [startStripePayment]: the server confirms the payment set up. */
    fun startStripe(clientSecret: String?, stripeId: String?, joParams: JSONObject, method: PaymentMethod, test: Boolean, googlePay: Boolean) {
        clientSecret?.let { joParams.put("client_secret", it) }
        stripeId?.let { joParams.put("source", it) }
        joParams.put("payment_method", method.flow).put("test", test).put("google_pay", googlePay)
        submitPayment(joParams)
    }

    /** Loads the price and credits again (the screen's [refreshPayment] names [refreshPaymentData]). */
    fun refreshPayment() = refreshPaymentData()

    /** The views follow the payment (the screen's [refreshUi]). */
    fun refreshUi() = refreshPaymentViews()

    /** The card form is cleared (the screen's [onStripeReset]). */
    fun onStripeReset() = resetStripe()

    /** The payment state changed (the screen's [refreshPaymentState]). */
    fun refreshPaymentState() = onPaymentStateChanged(true)

    /** The payment state changed: the views follow; with [refreshCheckoutWidget], the card form too. */
    fun onPaymentStateChanged(refreshCheckoutWidget: Boolean) {
        updatePaymentState()
        if (refreshCheckoutWidget)
            showCheckoutWidget(needsPayment() && paymentMethod == PaymentMethod.CARD)
    }

    /** Sets the payment up when the screen is created (the screen's [onActivityCreatedPayment]). */
    fun setUpPayment(savedInstanceState: Bundle?, activity: ToolbarActivity) {
        googlePayClient = GooglePay.Cache.client ?: GooglePay.Client(activity).also { GooglePay.Cache.client = it }
        paymentState.googlePayAvailable = googlePayClient.isReadyToPay()
        restorePaymentState(savedInstanceState)
        activity.fetchCredit { credit ->
            paymentState.availableCredits = credit
            refreshPaymentState()
        }
    }

    /** See [setUpPayment]. */
    fun onActivityCreatedPayment(savedInstanceState: Bundle?, activity: ToolbarActivity) = setUpPayment(savedInstanceState, activity)

    /** Restores the payment after recreation (the screen's [restorePayment]). */
    fun restorePaymentState(savedInstanceState: Bundle?) {
        val state = savedInstanceState ?: return
        PaymentMethod.values().getOrNull(state.getInt(STATE_METHOD, -1))?.let { paymentMethod = it }
        if (state.containsKey(STATE_LIMIT))
            licenseLimitChecked = state.getBoolean(STATE_LIMIT)
    }

    /** See [restorePaymentState]. */
    fun restorePayment(savedInstanceState: Bundle?) = restorePaymentState(savedInstanceState)

    /** The list shows the cart again after recreation (the activity's name of [loadData]). */
    fun onRecyclerRestored() = loadData()

    /** The list is set up with the cart ([savedInstanceState]: the state to restore). */
    fun initRecycler(savedInstanceState: Bundle?) {
        licenseRecycler?.setUpRecycler(savedInstanceState)
    }

    // endregion

    // region The payment

    /** Whatever the implementer keeps beside its own fields. */
    val paymentState: PaymentState get() = PaymentState.of(this)

    /** Whether a payment is going on. */
    var isPaying: Boolean
        get() = paymentState.paying
        set(value) {
            paymentState.paying = value
        }

    /** Whether the server is taking a payment. */
    var processing: Boolean
        get() = paymentState.processing
        set(value) {
            paymentState.processing = value
        }

    /** Whether the order button may pay now. */
    val isPayable: Boolean
        get() = hasItems() && !isPaying && licenseLimitState() != false

    /** Whether the order is to be confirmed with the order button (not skipped). */
    val isOrderRequired: Boolean get() = true

    /** The shadow under the list, shown while the list is longer than one item. */
    val vListShadow: View? get() = getViewById(R.id.vListShadow)

    /** Whether anything is to license. */
    fun hasItems(): Boolean = itemCount != 0

    /** The list of the cart is not reloaded by pulling it. */
    fun supportsPullToRefresh(): Boolean = false

    /** The cart is not searched. */
    fun supportsSearch(): Boolean = false

    /** A bottom sheet showing the payment closes with a tap outside only while nothing is paid. */
    fun isSheetDismissible(): Boolean = !isPaying

    /** The up button is shown while nothing is paid. */
    fun showsUpNavigation(): Boolean = !isPaying

    /** Whether the progress indicator is hidden, i.e. nothing is loading. */
    fun isPaymentViewHidden(): Boolean = progressView()?.visibility != View.VISIBLE

    /** The colour of the up arrow; -1 keeps the toolbar's own. */
    fun homeIndicatorColor(): Int = -1

    /** The view of [id] on the screen. */
    fun getViewById(id: Int): View? = activityOrNull?.findViewById(id)

    /** Forgets the views looked up by [getViewById]. */
    fun clearViewCache()

    /** The store product of the licenses. */
    fun productKey(): String = productVar

    /** The license limit known for this account ([licenseLimitChecked] through [resolveLicenseLimit]). */
    fun licenseLimitState(): Boolean? = resolveLicenseLimit(licenseLimitChecked)

    /** The license limit known: the server's last answer, unknown while the cart is empty. */
    fun resolveLicenseLimit(checked: Boolean?): Boolean? = if (itemsToLicense().isEmpty()) null else checked

    /** See [resolveLicenseLimit]. */
    fun paymentResultOrDefault(stored: Boolean?): Boolean? = resolveLicenseLimit(stored)

    /** The items not covered by the subscription nor free, which are paid for. */
    fun licensesToPay(): List<Licenseable> = itemsToLicense().filter { it.paid && !it.includedInSubscription }

    /**
     * Whether the user's credits, as the server last told them, pay for everything to pay: each item
     * has a credit price and they add up to no more than the balance. Unknown credits don't.
     */
    fun hasEnoughCredits(): Boolean {
        val toPay = licensesToPay()
        if (toPay.isEmpty())
            return true
        val credits = paymentState.availableCredits ?: return false
        return toPay.all { it.requiredCredits > 0 } && toPay.sumOf { it.requiredCredits } <= credits
    }

    /** What the card pays, in [paymentCurrency] (the screen's [totalAmount]): an item's price, or its price tier's card price. */
    fun computeTotalAmount(): Double? = paymentState.price ?: licensesToPay().map { it.price ?: it.priceCode?.let(Cache.priceMap::get) }.let { prices ->
        if (prices.any { it == null }) null else prices.sumOf { it ?: 0.0 }
    }

    /** See [computeTotalAmount]. */
    val totalAmount: Double? get() = computeTotalAmount()

    /** The price of the plan [setModel] chose, instead of the items' prices. */
    fun setPrice(price: Double) {
        paymentState.price = price
        refreshPaymentViews()
    }

    /** Pays for the items with the plan [model] (a subscription) rather than one by one. */
    fun setModel(model: String) {
        paymentState.model = model
    }

    /** Forgets what was licensed on this screen. */
    fun clearLicenses() {
        licensed = emptyList()
        licenseLimitChecked = null
    }

    /** The payment ended; [success]: the items are covered, so their licenses are asked for. */
    fun finishPurchase(success: Boolean) {
        isPaying = false
        setPaymentLoading(false)
        if (success)
            processLicenses(null, itemsToLicense())
        else
            refreshPaymentState()
    }

    /**
     * After a purchase [success], the user's roles are read again from the server: [onVerified]
     * runs once they include what was bought, else [onFailed] (with whether to offer a retry).
     */
    fun verifyRoles(activity: Activity?, success: Boolean, onVerified: () -> Unit, onFailed: (Boolean) -> Unit) {
        if (activity == null)
            return onFailed(false)
        activity.updateUserRoles { updated ->
            if (success && updated && hasProAccess) onVerified() else onFailed(true)
        }
    }

    /**
     * Sets up the state of the payment when the screen is created ([savedInstanceState]: the one kept); the list
     * holds the cart from the start, as the screen's views are set up before the list is restored ([loadData]).
     */
    fun onCreatePayment(savedInstanceState: Bundle?) {
        licensed = emptyList()
        previouslyLicensedAssets = emptyList()
        paymentState.viewsBound = false
        licenseRecycler?.items?.addAll(itemsToLicense())
        productVar = licensesToPay().firstNotNullOfOrNull { it.priceCode }.orEmpty() // one-off licences are sold as their price tier
        restorePaymentState(savedInstanceState)
    }

    /** Keeps the way of paying and the license limit across recreation. */
    fun savePaymentState(outState: Bundle) {
        outState.putInt(STATE_METHOD, paymentMethod.ordinal)
        licenseLimitChecked?.let { outState.putBoolean(STATE_LIMIT, it) }
    }

    /** Shows the cart in the list and binds the payment views. */
    fun loadData() {
        licenseRecycler?.setItems(itemsToLicense().toList())
        bindPaymentViews()
        refreshPaymentViews()
    }

    /** The payment views get their actions (once they exist). */
    fun bindPaymentViews() {
        val order = bOrder ?: return
        paymentState.viewsBound = true
        order.setOnClickListener(LicensePaymentClickListener(this))
        bBuyCredit?.setOnClickListener { v -> v.context.startActivity(Intent(v.context, com.dorderio.app.activity.AvailableCreditActivity::class.java)) }
        etPaymentMethod?.setOnClickListener { choosePaymentMethod() }
        bContext?.setOnClickListener {
            brandKitContext = if (brandKitContext.isCompany) BrandKitContext.USER_ASSETS else BrandKitContext.COMPANY_ASSETS
            refreshPaymentViews()
        }
    }

    /** Offers the ways of paying this device has. */
    fun choosePaymentMethod() {
        val activity = activityOrNull ?: return
        val methods = PaymentMethod.values().filter { it == PaymentMethod.CARD || it == PaymentMethod.GOOGLE_PAY && paymentState.googlePayAvailable }
        AlertDialog.Builder(activity)
            .setItems(methods.map { activity.getString(it.titleRes) }.toTypedArray()) { _, which -> selectPaymentMethod(methods[which]) }
            .show()
    }

    /** The user chose [method]. */
    fun selectPaymentMethod(method: PaymentMethod) {
        paymentMethod = method
    }

    /** The views show the cart's price, the credits and the way of paying. */
    fun refreshPaymentViews() {
        if (!paymentState.viewsBound)
            return
        val activity = activityOrNull ?: return
        val toPay = licensesToPay()
        val credits = paymentState.availableCredits
        tvPrice?.text = if (toPay.isNotEmpty() && hasEnoughCredits())
            "${toPay.sumOf { it.requiredCredits }} ${activity.getString(R.string.credits)}"
        else
            computeTotalAmount()?.let { String.format("%.2f %s", it, paymentCurrency) } ?: ""
        tvAvailableCredits?.text = credits?.let { "$it ${activity.getString(R.string.credits)}" } ?: ""
        etPaymentMethod?.setText(activity.getString(paymentMethod.titleRes))
        tilPaymentMethod?.visibility = if (needsPayment()) View.VISIBLE else View.GONE
        bContext?.text = activity.getString(if (brandKitContext.isCompany) R.string.workspace_assets else R.string.my_assets)
        vListShadow?.visibility = if (itemCount > 1) View.VISIBLE else View.GONE
        refreshCheckoutButton()
        onPaymentUpdated()
    }

    /** Reads the credits again, then the views follow. */
    fun refreshPaymentData() {
        val activity = activityOrNull ?: return refreshPaymentViews()
        activity.fetchCredit { credit ->
            paymentState.availableCredits = credit
            refreshPaymentState()
        }
    }

    /** The order button is enabled while the cart can be paid. */
    fun refreshCheckoutButton() {
        val order = bOrder ?: return
        order.isEnabled = isPayable
        order.visibility = if (isOrderRequired || hasItems()) View.VISIBLE else View.GONE
    }

    /** The price or the credits changed. */
    fun onPaymentUpdated() {}

    /** The state of the payment is shown again. */
    fun updatePaymentState() {
        refreshPaymentViews()
    }

    /** Shows the card form ([show]) or hides it. */
    fun showCheckoutWidget(show: Boolean) {
        cardInput?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Clears the card form. */
    fun resetStripe() {
        cardInput?.let {
            it.cardNumberEditText.setText("")
            it.expiryDateEditText.setText("")
            it.cvcEditText.setText("")
        }
    }

    /** The payment ends ([clearCard]: the card form is cleared too). */
    fun resetPayment(clearCard: Boolean) {
        isPaying = false
        processing = false
        if (clearCard)
            resetStripe()
        refreshCheckoutButton()
    }

    /** Shows ([loading]) or hides the progress while paying. */
    fun setPaymentLoading(loading: Boolean) {
        setLoading(loading)
        progressView()?.visibility = if (loading) View.VISIBLE else View.GONE
        if (!loading)
            resetPayment(false)
    }

    /** The payment was dismissed by the user. */
    fun onPaymentDismissed() = resetPayment(false)

    /** Removes [licenseId] from the list and the price. */
    fun removeLicenseable(licenseId: String) {
        licenseRecycler?.removeAll { it.licenseId == licenseId }
        licensed = licensed.filter { it.licenseId != licenseId }
        paymentState.price = null
        onLicenseablesChanged()
    }

    /** The screen's name of [removeLicenseable]. */
    fun removeLicense(licenseId: String) = removeLicenseable(licenseId)

    /** The item [licenseId] was licensed: it leaves the cart for [licensed]. */
    fun updateLicense(licenseId: String) {
        licensed = licensed + licenseables.filter { it.licenseId == licenseId }
        licenseables.removeAll { it.licenseId == licenseId }
        licenseRecycler?.removeAll { it.licenseId == licenseId }
    }

    /** Pays with [method]: the credits when they cover the cart, else the card or Google Pay. */
    fun pay(method: PaymentMethod) = processPayment(method, null, method == PaymentMethod.GOOGLE_PAY)

    /** The click listener's name of [pay], for [creditBasedLicenses] paid with credits. */
    fun payWithMethod(method: PaymentMethod, creditBasedLicenses: List<Licenseable>) = pay(method)

    /** Pays with [method] ([token]: a card token already made; [googlePay]: by Google Pay). */
    fun processPayment(method: PaymentMethod, token: String?, googlePay: Boolean) {
        if (!isPayable)
            return
        if (hasEnoughCredits())
            return processLicenses(null, itemsToLicense())
        when {
            token != null -> payWithToken(token)
            googlePay || method != PaymentMethod.CARD ->
                if (googlePayClient.isReadyToPay()) startGooglePay() else onPaymentError("google_pay", "unavailable")
            else -> cardInput?.let { payWithCard(it) { setPaymentLoading(false) } } ?: onPaymentError("card", "no_card_form")
        }
    }

    /** Opens Google Pay's payment sheet; its answer comes to [handleGooglePayResult]. */
    fun startGooglePay() {
        onPaymentError("google_pay", "unavailable")
    }

    /** Takes Google Pay's answer: its card token is paid with, a cancel ends quietly. */
    fun handleGooglePayResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != GooglePay.REQUEST_GOOGLE_PAY)
            return
        val token = data?.getStringExtra(GooglePay.EXTRA_TOKEN)
        when {
            resultCode == Activity.RESULT_OK && token != null -> processPayment(paymentMethod, token, true)
            resultCode == Activity.RESULT_CANCELED -> setPaymentLoading(false)
            else -> onPaymentError("google_pay", "result_$resultCode")
        }
    }

    /** What the payment buys: the items to pay, their purchases, the product and total. */
    fun purchaseParams(items: List<Licenseable> = licensesToPay()): JSONObject = JSONObject()
        .put("product", productKey())
        .put("reason", paymentReason)
        .put("currency", paymentCurrency)
        .put("payment_method", paymentFlow)
        .put("licenses", JSONArray().apply {
            for (item in items)
                put(item.joPurchase ?: JSONObject().put("license_id", item.licenseId))
        })
        .also { params -> paymentState.model?.let { params.put("model", it) } }
        .also { params -> computeTotalAmount()?.let { params.put("amount", it) } }

    /** Pays the cart with the card [token]. */
    fun payWithToken(token: String) = submitPayment(purchaseParams().put("token", token))

    /**
     * Sends the payment [params] to the server, which charges the card; a payment taken goes to
     * [onPaymentSuccess], a refused one to [onStripeError].
     */
    fun submitPayment(params: JSONObject) {
        val activity = activityOrNull ?: return
        isPaying = true
        setPaymentLoading(true)
        scopeOf(activity).launchSafely {
            val response = Stripe.requestPayment(params)
            val json = response?.data as? JSONObject
            when {
                response == null || isOfflineStatus(response.status) -> {
                    setPaymentLoading(false)
                    activity.toastCheckConnectionOrError()
                }
                response.status < 300 -> {
                    processing = true
                    Event("cmdNotifyPaymentSuccessful", productKey()).post(0L)
                    if (!onPaymentSuccess(json, params))
                        setPaymentLoading(false)
                }
                else -> onStripeError("stripe", "status_${response.status}", json ?: JSONObject().put("message", response.data?.toString()))
            }
        }
    }

    /** The payment [joResult] was taken: the licenses of the cart are asked for. */
    fun licenseAfterPayment(joResult: JSONObject?, joParams: JSONObject) {
        joResult?.let { joParams.put("payment", it) }
        requestLicenses(itemsToLicense(), joParams)
    }

    /**
     * Asks for the licenses of [freeOrPurchased] (free, covered or paid already, or paid with
     * credits); [purchasable] items, if any, are then paid for with the way chosen.
     */
    fun processLicenses(purchasable: List<Licenseable>?, freeOrPurchased: List<Licenseable>) {
        if (freeOrPurchased.isNotEmpty())
            requestLicenses(freeOrPurchased, purchaseParams(freeOrPurchased).put("pay_with_credits", hasEnoughCredits()))
        if (!purchasable.isNullOrEmpty())
            checkout()
    }

    /**
     * Asks the server for the licenses of [items] with [joParams] (`POST
     * business/marketplace/licences`), [maxLicenses] at a time; the files it hands over go to
     * [processAssets]. A refusal licenses nothing.
     */
    fun requestLicenses(items: List<Licenseable>, joParams: JSONObject) {
        val activity = activityOrNull ?: return
        if (items.isEmpty())
            return
        isPaying = true
        setPaymentLoading(true)
        scopeOf(activity).launchSafely {
            val assets = ArrayList<BrandKitAsset>()
            var refused: String? = null
            for (chunk in items.chunked(maxLicenses?.takeIf { it > 0 } ?: items.size)) {
                val body = JSONObject(joParams.toString())
                    .put("licenses", JSONArray().apply { for (item in chunk) put(item.joPurchase ?: JSONObject().put("license_id", item.licenseId)) })
                    .put("context", if (brandKitContext.isCompany) "company" else "user")
                val response = try {
                    Dorderio.repository.request("business/marketplace/licences", ConfigLoader.apiUrl(), body.toRequestBody())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logException(6, e)
                    null
                }
                if (response == null || response.status >= 300) {
                    if (response?.status == 403 || response?.status == 429)
                        licenseLimitChecked = false
                    refused = if (response == null) "no_response" else "status_${response.status}"
                    break
                }
                licenseLimitChecked = true
                (response.data as? JSONObject)?.optJSONArray("resources")?.let { resources ->
                    for (i in 0 until resources.length())
                        (resources.optJSONObject(i)?.let(ObtainLicenseAssetsPurchased) as? BrandKitAsset)?.let { assets += it }
                }
            }
            refused?.let { logWarning("Licenses refused: $it") }
            processAssets(assets.filter { it.licenseId != null }.groupBy { it.licenseId!! }, assets, joParams)
            if (refused != null)
                onPaymentError("licences", refused)
        }
    }

    /**
     * The server handed over [assets] ([assetsByLicenseId]: by the license they came with): the
     * licensed items leave the cart, the files go to the brand kit and to [onLicensed].
     */
    fun processAssets(assetsByLicenseId: Map<*, *>?, assets: List<*>, joParams: JSONObject) {
        val byLicenseId = LinkedHashMap<String, Collection<BrandKitAsset>>()
        assetsByLicenseId?.forEach { (key, value) ->
            if (key is String && value is Collection<*>)
                byLicenseId[key] = value.filterIsInstance<BrandKitAsset>()
        }
        val brandKitAssets = assets.filterIsInstance<BrandKitAsset>()
        val allLicensed = itemsToLicense().isNotEmpty() && itemsToLicense().all { it.licenseId in byLicenseId }
        for (licenseId in byLicenseId.keys)
            updateLicense(licenseId)
        isPaying = false
        processing = false
        setPaymentLoading(false)
        if (byLicenseId.isNotEmpty())
            onAssetsLoaded(byLicenseId, brandKitAssets, joParams, allLicensed)
    }

    /** The licensed files arrived: they join the brand kit, then [onLicensed] ([brandKitSelected]: all licensed). */
    fun onAssetsLoaded(assetsByLicenseId: Map<String, Collection<BrandKitAsset>>, assets: List<BrandKitAsset>, joParams: JSONObject, brandKitSelected: Boolean) {
        brandKitContext.addAssets(assets, notify = true)
        onLicensed(assetsByLicenseId, assets, joParams, brandKitSelected)
    }

    /** Licenses were obtained ([allLicensed]: for the whole cart) (the screen's [onLicenseResult]). */
    fun onLicensed(assetsByLicenseId: Map<String, Collection<BrandKitAsset>>, assets: List<BrandKitAsset>, joParams: JSONObject, allLicensed: Boolean) =
        onLicenseResult(assetsByLicenseId, assets, joParams, allLicensed)

    /** See [onLicensed]. */
    fun onLicenseResult(assetsByLicenseId: Map<String, Collection<BrandKitAsset>>, assets: List<BrandKitAsset>, joParams: JSONObject, success: Boolean) =
        handleLicenseResult(assetsByLicenseId, assets, joParams, success)

    /** What follows licenses obtained: the screens hear of them, and the rest of the cart is shown. */
    fun handleLicenseResult(assetsByLicenseId: Map<String, Collection<BrandKitAsset>>, assets: List<BrandKitAsset>, joParams: JSONObject, success: Boolean) {
        Event("cmdNotifyOwnedLicensesChanged").post(0L)
        if (!success)
            onLicenseablesChanged()
    }

    /** Events of the payment: the credits changed (the balance fetched is kept, as the other screens read it). */
    fun onEventMainThread(event: Event) = handlePaymentEvent(event)

    /** See [onEventMainThread]. */
    fun handlePaymentEvent(event: Event) {
        when (event.command) {
            "cmdNotifyCreditChanged" -> {
                paymentState.availableCredits = defaultPrefs().getInt(CREDIT_KEY, 0)
                refreshPaymentViews()
            }
            "cmdNotifyOwnedLicensesChanged" -> refreshPaymentViews()
        }
    }

    // endregion

    /**
     * An item of the cart: its thumbnail.
     */
    class ViewHolder(payment: LicensePayment, v: View) : RecyclerViewHolder<Licenseable>(payment.licenseRecycler, v, true) {

        /** The thumbnail. */
        val image: ImageView = (v as? ImageView) ?: (v as ViewGroup).getChildAt(0) as ImageView

        override fun bind(position: Int, item: Licenseable) {
            image.setImageDrawable(null)
            val url = item.thumbUrl ?: item.getBestThumbVersion(false)?.url ?: item.url
            if (url != null)
                loadAsap(url).into(image)
        }
    }

    /** What a payment keeps beside the implementer's fields. */
    class PaymentState {
        var price: Double? = null
        var model: String? = null
        var availableCredits: Int? = null
        var paying = false
        var processing = false
        var googlePayAvailable = false
        var viewsBound = false

        companion object {
            private val states = WeakHashMap<LicensePayment, PaymentState>()

            /** The state of [payment]. */
            fun of(payment: LicensePayment): PaymentState = synchronized(states) { states.getOrPut(payment) { PaymentState() } }
        }
    }

    companion object {
        const val STATE_METHOD = "licensePaymentMethod"
        const val STATE_LIMIT = "licensePaymentLimit"
    }
}

/** The activity of [LicensePayment]'s screen, as the payment helpers name it. */
val LicensePayment.activity: Activity? get() = activityOrNull

/** Shows ([loading]) or hides the loading state of the payment's list. */
fun LicensePayment.setLoading(loading: Boolean) {
    licenseRecycler?.setLoading(loading)
}

/** Shows the cart's list again. */
fun LicensePayment.refresh() {
    licenseRecycler?.refresh()
}

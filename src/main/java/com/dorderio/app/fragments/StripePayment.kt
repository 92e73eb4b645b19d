/*
 * Shows a dialog that takes a card payment for a subscription or a credit pack, and lets the user
 * apply a discount code before paying. onCreate reads the reason, product and price from arguments
 * and preferences and restores any applied discount. setUpContent fills the price line, wires the
 * discount field and button, and calls updateDiscountInfo, which either shows a local saving or
 * free-trial note or asks the server about a typed code. When the positive button is tapped, a
 * typed but unapplied code is checked first; otherwise the card widget goes to payWithCard, and
 * onSuccess passes the token id to startPurchase, which builds request parameters for
 * processPayment. Views are found through a cache that is cleared when the view is destroyed.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import resources.getString as formatResString
import common.getDouble
import resources.isDarkTheme
import base.isDarkThemeExempt
import common.defaultPrefs as preferences
import resources.quantityString
import resources.getString as resString
import forms.CardPayment
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.Stripe
import com.dorderio.app.utilities.formatUsdPrice
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.okHttpClient
import com.dorderio.app.utilities.test.cardPayment
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.alert as createAlertBuilderWithTitleForFragment
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.placeToaster as placeToasterRes
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.textString
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.flyers.R
import com.fenlatec.abedalkareem.amdotsview.AMDots
import com.stripe.android.model.Token
import config.ConfigLoader as ServerConfig
import extensions.args
import com.dorderio.core.util.toolbarActivity as hostToolbarActivity
import extensions.isAlive as isFragmentActive
import helpers.isRunning
import helpers.productArgument
import helpers.fromHtml as toStyledText
import org.json.JSONObject
import ui.clearError
import ui.showError

/**
 * Concrete subclasses must supply positiveButtonText and also implement CardPayment, because
 * onAlertShown and onResume cast this to CardPayment and would throw otherwise.
 */
abstract class StripePayment : DialogScreenFragment(), Stripe {

    /**
     * Set in onCreate from productArgument; reading product before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var productVar: String
    /**
     * Null means no code has been applied yet; the positive button uses that to decide whether a
     * typed code must be validated before paying. Saved and restored with the instance state.
     */
    var discountCode: String? = null
    var discountDescription: String? = null
    /**
     * Created lazily by getCachedView and emptied in onDestroyViewCleanup, so views from a
     * destroyed hierarchy are not handed out again.
     */
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Stays -1.0 when the product matches none of the cases in onCreate.
     */
    var priceVar = -1.0

    override val price: Double?
        get() = priceVar

    /**
     * Picks a branch by substrings of the given string, which is either the product id (to show a
     * built-in saving or trial) or a code the user typed (looked up on the server). The
     * subscription checks come first, so any string containing ".monthly." or ".yearly." never
     * reaches the server lookup.
     */
    private fun updateDiscountInfo(code: String) {

        val monthly = ".monthly." in code
        if (monthly) {

            if (".discount." in code) {
                val originalPrice = preferences().getDouble("monthlySubscriptionPrice", 9.95)
                setDiscountDescription(formatResString(R.string.save_d, Iab.savingsPercentage(price, originalPrice)))

            } else {
                // With the default of 0 trial days, setFreeTrialVisibility hides the description
                // instead of showing a trial note.
                val freeTrial = preferences().getInt("monthlyFreeTrial", 0)
                setFreeTrialVisibility(freeTrial, false)
            }

        } else if (".yearly." in code) {

            if (".discount." in code) {
                val originalPrice = preferences().getDouble("annualSubscriptionPrice", 59.4)
                setDiscountDescription(formatResString(R.string.save_d, Iab.savingsPercentage(price, originalPrice)))

            } else {
                // With the default of 14, the note reads as a 14-day free trial and the learn-more
                // button is shown.
                val freeTrial = preferences().getInt("annualFreeTrial", 14)
                setFreeTrialVisibility(freeTrial, false)
            }

        } else if (code == "credits.3.discount.1") {
            // The saving is measured against the regular large pack, read from Cache under
            // "credits.3" (falling back to 20.0).
            setDiscountDescription(formatResString(R.string.save_d, Iab.savingsPercentage(price, Cache.doublesByKey["credits.3.1".substringBeforeLast('.')] ?: 20.0)))

        } else if (code.startsWith("credits.1.1".replaceAfterLast('.', ""))) {
            setFreeTrialVisibility(0, true)
        } else if (code.isNotEmpty()) {
            // A visible progress indicator marks a lookup in flight, so repeated taps start no
            // second request.
            val progress = progressView
            if (progress?.visibility != View.VISIBLE) {
                setProgressVisibility(View.VISIBLE)
                // The code is placed in the request path; the callback receives the response JSON
                // in data, or null with an HTTP status.
                FirestarterK<JSONObject>(activity, "api/affiliation/fundingsource/subscriptiondiscounttokens/$code", null, ServerConfig.baseUrl()) { result ->
                    val discount = result.data

                    if (discount != null) {
                        // optString yields an empty string when "token" is missing, which is why
                        // the typed code is used as the fallback just below.
                        discountCode = discount.optString("token")
                        discountDescription = discount.getString("name") + "\n" + discount.getString("description")
                        if (discountCode!!.isEmpty())
                            discountCode = code
                        // The name and description are rendered as styled HTML when toStyledText
                        // returns a result, otherwise shown as plain text.
                        setDiscountDescription(discountDescription!!.toStyledText() ?: discountDescription!!)

                        (getCachedView(R.id.bLearnMore) as? ImageView)?.visibility = View.GONE
                        if (discount.has("free_months") || discount.has("free_days")) {
                        } else {
                            (getCachedView(R.id.tvPrice) as? TextView)?.visibility = View.GONE

                        }
                    } else if (activity.isRunning && result.status == 404) {
                        (getCachedView(R.id.etDiscountCode) as? TextInputEditText)?.showError(R.string.invalid_discount_code)
                    } else {
                        // Any other failure, including a 404 once the activity has stopped
                        // running, shows the generic connection-or-error toast.
                        toastCheckConnectionOrErrorDefault()
                    }
                    // Runs for every outcome, which reopens the in-flight guard above.
                    setProgressVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Only ever makes the discount section visible; hiding it is left to setFreeTrialVisibility
     * and setUpContent.
     */
    private fun setDiscountDescription(text: CharSequence) {
        (getCachedView(R.id.tvDiscountDescription) as? TextView)?.text = text
        (getCachedView(R.id.tvAppliedDiscount) as? TextView)?.visibility = View.VISIBLE
        (getCachedView(R.id.llDiscountDescription) as? LinearLayout)?.visibility = View.VISIBLE
    }

    /**
     * Returns without calling processPayment when the fragment is no longer active or the product
     * is not one of the recognised ids.
     */
    override fun startPurchase(token: String?, source: String?) {
        if (!isFragmentActive)
            return

        val client = okHttpClient
        // "account" is "pdf" in the PDF flavor and the other account name otherwise.
        val params = JSONObject().put("account", if (isPdfFlavor) "pdf" else "dorderio")
        // A "lifetime" product that is not in the list below falls into the else branch and
        // returns.
        if ("lifetime" in product || "credits" in product) {

            // Only the known credit packs can be bought here
            when (product) {
                "credits.1.1", "credits.2.1", "credits.3.1", "credits.3.discount.1" -> {
                }
                else -> return
            }
            // For example "credits.3.discount.1" becomes "credits.3.discount" and then
            // "credits.3.offer"; "credits.2.1" becomes "credits.2".
            params.put("product", product.substringBeforeLast(".").replace("discount", "offer"))


        } else {

            // Each prefix is its literal with the last segment removed, so a monthly or yearly pro
            // id passes whatever its version suffix.
            if (!product.startsWith("com.dorderio.pro.monthly.2".substringBeforeLast('.'))
                && !product.startsWith("com.dorderio.pro.yearly.2".substringBeforeLast('.')))
                return

            // Discounted subscriptions send plan "pro.offer", all others "pro".
            params.put("plan", "pro" + when {
                "discount" in product -> ".offer"
                else -> ""
            })

            params.put("interval", when {
                "daily" in product -> "day"
                "weekly" in product -> "week"
                "monthly" in product -> "month"
                "yearly" in product -> "year"
                else -> "month"
            })
        }

        // Sent only when a code was resolved by the server lookup or restored from saved state.
        discountCode?.let { params.put("discount_code", it) }
        processPayment(token, source, params)
    }

    /**
     * Filled in onCreate from the "argReason" argument.
     */
    lateinit var reasonVar: String

    override val reason: String
        get() = reasonVar

    abstract val positiveButtonText: Int

    override val product: String
        get() = productVar

    /**
     * Credit pack titles use counts from preferences (defaults 5, 10 and 30); the discounted large
     * pack shares the large pack's count.
     */
    override fun getDialogTitle(): CharSequence? = when {
        ".monthly." in product -> resString(R.string.subscription_monthly)
        ".yearly." in product -> resString(R.string.subscription_annual)
        product == "credits.1.1" -> quantityString(R.plurals.p_credits, preferences().getInt("smallCreditPackAmount", 5))
        product == "credits.2.1" -> quantityString(R.plurals.p_credits, preferences().getInt("mediumCreditPackAmount", 10))
        product == "credits.3.1" || product == "credits.3.discount.1" -> quantityString(R.plurals.p_credits, preferences().getInt("largeCreditPackAmount", 30))
        else -> null
    }

    override fun isDismissable() = true

    override fun isDismissOnBack() = true

    /**
     * Replacing the positive button's listener after the dialog is shown keeps AlertDialog from
     * dismissing on tap, so the dialog stays open during validation and payment.
     */
    override fun onAlertShown(alert: AlertDialog) {
        cardPayment.button.payByCreditCard set alert.getButton(DialogInterface.BUTTON_POSITIVE)
        popup.button.cancel set alert.getButton(DialogInterface.BUTTON_NEGATIVE)

        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (progressView?.visibility != View.VISIBLE && isFragmentActive) {
                // A code typed but not yet applied is validated on the first tap instead of
                // paying; if that lookup fails, discountCode stays null and the next tap validates
                // again.
                if (discountCode == null && (getCachedView(R.id.etDiscountCode) as? TextInputEditText)?.textString?.isNotEmpty() == true) {
                    updateDiscountInfo((getCachedView(R.id.etDiscountCode) as TextInputEditText).textString)
                    return@setOnClickListener
                }

                (this as CardPayment).cardWidget?.let { payWithCard(it, null) }
            }
        }
    }

    override fun getTitleResId() = null

    /**
     * The empty positive handler only creates the button; its behaviour is installed in
     * onAlertShown.
     */
    override fun configureBuilder(db: AlertDialog.Builder) {
        // The positive button gets its real click handling once the dialog is shown
        db.setPositiveButton(positiveButtonText) { _, _ -> }
        db.setNegativeButton(android.R.string.cancel) { _, _ -> }
    }

    override val toolbarActivity: ToolbarActivity?
        get() = hostToolbarActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the "argReason" argument is absent.
        reasonVar = args.getString("argReason")!!
        productVar = productArgument!!
        // Example: a product containing ".yearly." and ".discount." is priced from
        // "annualDiscountSubscriptionPrice", or 35.60 if that preference is unset.
        priceVar = when {
            ".monthly." in product -> {
                if (".discount." in product)
                    preferences().getDouble("monthlyDiscountSubscriptionPrice", 4.95)
                else preferences().getDouble("monthlySubscriptionPrice", 9.95)
            }
            ".yearly." in product -> {
                if (".discount." in product)
                    preferences().getDouble("annualDiscountSubscriptionPrice", 35.60)
                else preferences().getDouble("annualSubscriptionPrice", 59.4)
            }
            product == "credits.1.1" -> Cache.doublesByKey[product.substringBeforeLast('.')] ?: 5.0
            // "credits.3.discount.1" is looked up under "credits.3.offer" and "credits.2.1" under
            // "credits.2", both falling back to 8.0.
            product == "credits.2.1" || product == "credits.3.discount.1" -> Cache.doublesByKey[product.substringBeforeLast('.').replace("discount", "offer")] ?: 8.0
            product == "credits.3.1" -> Cache.doublesByKey[product.substringBeforeLast('.')] ?: 20.0
            else -> priceVar
        }

        // Null on a first launch; set only when the fragment is recreated after
        // onSaveInstanceState.
        discountCode = savedInstanceState?.getString("discount_code")
        discountDescription = savedInstanceState?.getString("discount_description")
    }

    override fun onResume() {
        super.onResume()
        if (!isFragmentActive) return
        (this as CardPayment).cardWidget?.findViewById<View>(R.id.et_card_number)?.requestFocus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores the Stripe state alongside the discount fields below, so both survive recreation.
        saveStripeState(outState)
        discountCode?.let { outState.putString("discount_code", it) }
        discountDescription?.let { outState.putString("discount_description", it) }
    }

    override fun setUpContent(savedInstanceState: Bundle?) {
        // Explicitly runs the Stripe interface's implementation of setUpContent.
        super<Stripe>.setUpContent(savedInstanceState)

        cardPayment.button.help set getCachedView(R.id.bLearnMore) as ImageView?
        cardPayment.button.applyDiscountCode set getCachedView(R.id.bApplyDiscount) as ImageView?
        cardPayment.textField.discountCode set getCachedView(R.id.etDiscountCode) as TextInputEditText?

        (getCachedView(R.id.tvPrice) as TextView).text = formatUsdPrice(price).let { text ->
            when {
                ".monthly." in product -> formatResString(R.string.billed_monthly_at_s, text)
                ".yearly." in product -> formatResString(R.string.billed_annually_at_s, text)
                // Only ids with the "credits.1." prefix show the bare price; other credit packs
                // get null text.
                product.startsWith("credits.1.1".replaceAfterLast('.', "")) -> text
                else -> null
            }
        }

        placeToasterRes(getCachedView(R.id.bLearnMore) as ImageView, R.string.learn_more)
        (getCachedView(R.id.bLearnMore) as ImageView).setOnClickListener {
            // Shows the free-trial disclaimer with a single OK button.
            createAlertBuilderWithTitleForFragment(R.string.free_trial_disclaimer, R.string.one_free_trial_per_person) {
                positiveButton(android.R.string.ok) {}
            }.showDialogWithContentDescriptionsDefaults()
        }

        val monthlyProduct = "com.dorderio.pro.monthly.2".substringBeforeLast('.')
        val annualProduct = "com.dorderio.pro.yearly.2".substringBeforeLast('.')

        // Code entry is offered only for pro subscriptions that are not already discounted; all
        // other products hide it.
        if ((product.startsWith(monthlyProduct) || product.startsWith(annualProduct)) && ".discount." !in product) {

            // With empty text the keyboard action is removed; otherwise the keyboard action
            // triggers the apply button.
            fun setDiscountCodeAction(code: CharSequence) {
                (getCachedView(R.id.etDiscountCode) as TextInputEditText).clearError()
                if (code.isEmpty()) {
                    (getCachedView(R.id.etDiscountCode) as android.widget.TextView).setOnEditorActionListener(null)
                } else {
                    (getCachedView(R.id.etDiscountCode) as TextInputEditText).onImeAction {
                        (getCachedView(R.id.bApplyDiscount) as? ImageView)?.callOnClick()
                    }
                }
            }

            // After recreation a restored discount is shown directly instead of querying the
            // server again.
            val description = discountDescription
            if (discountCode != null && description != null) {
                setDiscountDescription(description.toStyledText() ?: description)
            } else {
                updateDiscountInfo(product)
            }

            (getCachedView(R.id.etDiscountCode) as TextInputEditText).setNextFocusDownId(R.id.et_card_number)
            (getCachedView(R.id.etDiscountCode) as TextInputEditText).addTextChangeListener { code, _, _, _ -> setDiscountCodeAction(code.trim()) }
            // Syncs the keyboard action with the current text, since the listener fires only on
            // later changes.
            setDiscountCodeAction((getCachedView(R.id.etDiscountCode) as TextInputEditText).textString)

            (getCachedView(R.id.bApplyDiscount) as ImageView).setOnClickListener {
                updateDiscountInfo((getCachedView(R.id.etDiscountCode) as TextInputEditText).textString)
            }
        } else {
            (getCachedView(R.id.flDiscountCode) as FrameLayout).visibility = View.GONE
            (getCachedView(R.id.tvAppliedDiscount) as TextView).visibility = View.GONE
            (getCachedView(R.id.llDiscountDescription) as LinearLayout).visibility = View.GONE
            // With code entry hidden, this still shows the saving or trial note that the product
            // id itself implies.
            updateDiscountInfo(product)
        }

        (progressView as? AMDots)?.let { dots ->
            if (isDarkTheme(this) && !isDarkThemeExempt(this)) {
                // Each entry is parsed with Color.parseColor, which throws
                // IllegalArgumentException for an unparsable colour string.
                val colors = resources.getTextArray(R.array.dark_theme_indicator_colors)
                dots.colors = ArrayList(colors.indices.map { Color.parseColor(colors[it].toString()) })
            }
        }
    }

    // Looks views up once and keeps them until the view is destroyed
    fun getCachedView(id: Int) : View? {

        // Returns null while the fragment has no view; a null found for an id is stored but
        // retried on the next call.
        if (viewCache == null){
            viewCache = HashMap()
        }

        var retView = viewCache!!.get(id)

        if (retView == null) {

            val v = view ?: return null
            retView = v.findViewById(id)
            viewCache!![id] = retView

        }
        return retView
    }

    override fun onSuccess(token: Token) {
        // Called with only the token id, leaving source to the interface's default.
        startPurchase(token.id)
    }

    override fun onPurchaseComplete(standardResponse: JSONObject?, paymentParameters: JSONObject): Boolean {
        // Dismisses the dialog and returns true for every completed purchase.
        dismiss()
        return true
    }

    override fun getPaymentTitle() = null

    override val progressView: View?
        get() = view?.findViewById(R.id.progressMain)

    override fun onDestroyViewCleanup() {
        viewCache?.clear()
    }

    private fun setFreeTrialVisibility(freeTrial: Int, hideDiscountCode: Boolean) {
        // A positive day count shows the trial text and the learn-more button; zero or less hides
        // the description instead.
        if (freeTrial > 0) {
            setDiscountDescription(quantityString(R.plurals.p_try_d_days_for_free, freeTrial) + "\n" + resString(R.string.one_free_trial_per_person))

            (getCachedView(R.id.bLearnMore) as ImageView).visibility = View.VISIBLE
        } else {
            // Only the small credit pack path passes true, which also hides the discount field.
            if (hideDiscountCode)
                (getCachedView(R.id.flDiscountCode) as FrameLayout).visibility = View.GONE


            (getCachedView(R.id.tvAppliedDiscount) as? TextView)?.visibility = View.GONE
            (getCachedView(R.id.llDiscountDescription) as? LinearLayout)?.visibility = View.GONE
        }
    }

    override fun onDialogDismissed() {
        // Tells the rest of the app that the payment dialog was closed.
        Event("cmdNotifyPaymentDismissed").post(0L)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the view cache after the base class tears down the view, so a new view gets fresh
        // lookups.
        onDestroyViewCleanup()
    }

    override fun onPaymentMethodSelected(paymentMethod: PaymentMethod) {
    }
}

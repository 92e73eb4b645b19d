/*
 * Shows a screen where the user picks one of the credit packs in productList and buys it through
 * the selected payment method. onCreate reads how many credits are needed, wires the pack buttons
 * and payment spinner, and draws the first selection. onStart connects to billing, and onDestroy
 * ends that connection. SKU details that arrive are stored in skuDetails and feed updatePrices.
 * updatePrices sets pack sizes and prices, hides packs too small for requiredCredits and can move
 * selectedProduct forward. selectedProduct is shared by the click handlers, updatePrices,
 * updateSelection and the buy button.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.buy
import com.dorderio.app.utilities.setPaymentMethod
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.trackedProductId
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.util.asNumber
import com.dorderio.flyers.R
import com.android.billingclient.api.BillingResult as ErrorDialogBuilder
import logging.logException as reportException
import config.AppInfo as AppInfoProvider
import ui.applyTopInsetPadding as applyAppBarInsets
import ui.applyInsetPadding
import resources.foregroundColor
import resources.getString as formatStringResource
import resources.resourceId as idForName
import resources.integer as integerResource
import ui.doOnApplyInsets as onApplyInsets
import resources.quantityString as quantityStringResource
import common.set
import common.defaultPrefs as sharedPrefs
import resources.getString as stringResource
import kotlinx.android.synthetic.main.activity_credit_packs.*
import helpers.fromHtml as toRichText
import views.setPaddingBottom

class CreditPacksActivity : ToolbarActivity(), CreditsIab {

    /**
     * Created on first access by billingHelper, then reused until onDestroy ends its connection.
     */
    private var helper: BillingHelper? = null
    override var source: String? = null
    override var purchases: List<Purchase>? = null
    /**
     * Captured in onCreate from the first pack frame. Unselected frames animate to this offset and
     * the selected frame animates to 0.
     */
    var defaultTranslationY = 0f
    /**
     * Packs smaller than this are hidden in updatePrices. At the default 0, no pack with a
     * non-negative amount is hidden.
     */
    var requiredCredits = 0
    override val iabTitle = "Credit IAB"

    override var trackingName = ""
    override val productIds = AppInfoProvider.creditProductIds
    /**
     * Keyed by the entries of productList, not by tracked ids. Filled only in onSkuDetailsLoaded.
     */
    val skuDetails = mutableMapOf<String, SkuDetails>()
    /**
     * Defaults to the second pack, so productList needs at least two entries.
     */
    var selectedProduct = productList[1]

    override val layoutResId get() = R.layout.activity_credit_packs

    override val toolbarIconColor get() = foregroundColor(this)
    override val toolbarTitleColor get() = foregroundColor(this)

    // Looks up the currently selected product, preferring its tracked id.
    override fun getSkuDetails(product: String): SkuDetails? =
        skuDetails[selectedProduct.tracked()] ?: skuDetails[selectedProduct]

    override fun String.tracked(): String = trackedProductId(this, source)

    /**
     * Leaves the method unchanged while billing is not ready.
     */
    override fun selectCardIfAvailable() {
        if (isBillingReady()) paymentMethod = PaymentMethod.CARD
    }

    override fun onSkuDetailsLoaded(skuDetailsList: List<SkuDetails>) {
        // Any selection other than itemKey is reset to the second pack before prices are shown.
        if (selectedProduct != itemKey) {
            selectedProduct = productList[1]
        }

        for (product in productList) {
            val details = skuDetailsList.firstOrNull { it.sku == product }

            // A missing SKU is reported and skipped. That pack then gets its size from the
            // preference fallback in updatePrices.
            if (details != null)
                skuDetails[product] = details
            else
                reportException(Exception("Could not find IAB details of $product"))
        }

        // Store prices are refreshed here only for the Google method. Other methods go through the
        // paymentMethod setter.
        val method = paymentMethod
        if (method == PaymentMethod.GOOGLE)
            updatePrices(method)
    }

    override fun loadIabProducts(productsToQuery: List<String>?, productsForSubsUpgradesOrDowngrades: List<String>?, onNoInProgressPurchase: ((ErrorDialogBuilder) -> Unit)?, callback: (skuDetails: List<SkuDetails>, purchases: List<Purchase>) -> Unit) {
        if (source != null)
            setProductClickListeners()

        super.loadIabProducts(productsToQuery, productsForSubsUpgradesOrDowngrades, onNoInProgressPurchase, callback)
    }

    /**
     * The spinner position is used as the enum ordinal, so the adapter order must match
     * PaymentMethod.values(). Position 0 is used when the spinner is absent.
     */
    override var paymentMethod: PaymentMethod
        get() = PaymentMethod.values()[sPaymentMethod?.selectedItemPosition ?: 0]
        set(value) {
            // The spinner selection and price refresh run inside the callback passed to
            // setPaymentMethod.
            setPaymentMethod(value) {
                sPaymentMethod?.let {
                    it.setSelection(value.ordinal)
                    updatePrices(value)
                }
            }
        }

    override val billingHelper: BillingHelper get() {
        if (helper == null)
            helper = BillingHelper()

        return helper!!
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        iabRootView?.visibility = View.GONE

        creditPacks.dropDown.paymentMethod.set(sPaymentMethod)
        creditPacks.button.credits5.set(bProduct1)
        creditPacks.button.credits10.set(bProduct2)
        creditPacks.button.credits30.set(bProduct3)
        creditPacks.button.buy.set(bBuyCredit)

        appBarLayout?.applyAppBarInsets(true)
        // Pads the root by the bottom system inset so the buttons stay above the navigation bar.
        llRoot.onApplyInsets { setPaddingBottom(it.systemWindowInsetBottom) }
        llButtons.applyInsetPadding(true, false)
        llContent.applyInsetPadding(true, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before itemKey is read below.
        restoreIabState(savedInstanceState)

        setTitle(R.string.buy_credits)

        requiredCredits = intent.getIntExtra("argRequiredCredit", requiredCredits)
        // Must be read before updateSelection animates any frame, or the resting offset would be
        // lost.
        defaultTranslationY = flProduct1.translationY
        // A non-null itemKey replaces the default second-pack selection.
        selectedProduct = itemKey ?: selectedProduct

        tvDescription.text = stringResource(R.string.stock_up_on_credits_and_unlock_tons_of_content_as_you_go).toRichText()

        setProductClickListeners()

        sPaymentMethod.adapter = Iab.PaymentMethodAdapter(this)
        sPaymentMethod.onItemSelectedListener = this

        bBuyCredit.setOnClickListener {
            buy(selectedProduct)
        }

        // refreshProducts runs before updateSelection, so the first animation uses whatever
        // selection it leaves.
        refreshProducts()
        updateSelection()

        // Skipped when the activity is recreated, so the screen is logged and the seen flag is
        // written once per fresh launch.
        if (savedInstanceState == null) {
            logScreen("credit packs")
            getPrefs()["prefsKeySeenCreditPacksScreen"] = true
        }
    }

    override fun onDestroy() {
        billingHelper.endConnection()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Reconnects to billing on every start, with no callback.
        connectIab(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveIabState(outState)

        itemKey = selectedProduct
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { }

    override fun onEventMainThread(event: Event) {
        handleEvent(event)
    }

    fun setProductClickListeners() {
        // View ids are built from the 1-based index, for example bProduct1 for index 0. The layout
        // therefore needs a matching view for each pack, and the !! throws if one is missing.
        productList.forEachIndexed { index, product ->
            findViewById<View>("bProduct${index + 1}".idForName("id"))!!.setOnClickListener {
                selectedProduct = product

                // Prices the buy button with the clicked pack's details, or null when none were
                // loaded, under the current payment method.
                bBuyCredit?.text = formatStringResource(
                    R.string.buy_for_s,
                    selectedProduct.getPrice(skuDetails[selectedProduct], paymentMethod)
                )

                updateSelection()
            }
        }
    }

    fun updateSelection() {
        val duration = integerResource(android.R.integer.config_shortAnimTime)

        productList.forEachIndexed { index, product ->
            findViewById<View>("flProduct${index + 1}".idForName("id"))!!.animate()
                .translationY(
                    if (product == selectedProduct)
                        0f
                    else
                        defaultTranslationY
                )
                .setDuration(duration.toLong())

            with(findViewById<View>("vProduct${index + 1}Selection".idForName("id"))!!) {
                if (product == selectedProduct)
                    fadeIn(duration)
                else
                    fadeOut(duration, true)
            }
        }
    }

    override fun updatePrices(paymentMethod: PaymentMethod) {
        productList.forEachIndexed { index, product ->
            val packAmount = skuDetails[product]
                ?.takeIf { paymentMethod == PaymentMethod.GOOGLE }
                ?.let { it.b.optString("description") }
                ?.asNumber
                ?: run {
                    // Without an amount from the store, fall back to the configured pack sizes
                    val sharedCreditProduct = source?.let { product.replace(".${it}.", ".") } ?: product

                    when (sharedCreditProduct) {
                        "credits.1.1" -> sharedPrefs().getInt("smallCreditPackAmount", 5)
                        "credits.2.1" -> sharedPrefs().getInt("mediumCreditPackAmount", 10)
                        else -> sharedPrefs().getInt("largeCreditPackAmount", 30)
                    }
                }

            // The last pack is never hidden, so one pack always stays visible. Moving the
            // selection forward can cascade: with 12 required and sizes 5, 10, 30, index 0 hands
            // the selection to index 1, which hands it to index 2.
            if (packAmount < requiredCredits && index < productList.lastIndex) {
                findViewById<View>("flProduct${index + 1}".idForName("id"))!!.apply {
                    visibility = View.INVISIBLE
                }

                if (product == selectedProduct) {
                    selectedProduct = productList[index + 1]
                }
            } else {
                // Visible packs get their size and price, and a pack hidden earlier stays hidden,
                // since nothing here makes it visible again.
                val productDetails = skuDetails[product]
                val priceText = product.getPrice(productDetails, paymentMethod)

                findViewById<TextView>("tvProduct${index + 1}".idForName("id"))!!.apply {
                    text = quantityStringResource(R.plurals.p_credits, packAmount)
                }

                findViewById<TextView>("tvProduct${index + 1}Price".idForName("id"))!!.apply {
                    text = priceText
                }

                // For a hidden pack, the selection has already moved forward, so the next visible
                // pack's iteration sets the button text.
                if (product == selectedProduct)
                    bBuyCredit?.text = formatStringResource(R.string.buy_for_s, priceText)
            }
        }
    }
}

/*
 * Shows a timed, discounted credit-pack offer and lets the user buy the pack, skip it, or let it
 * lapse. onCreate reads the passed LimitedOffer, restores the countdown and the reacted flag, and
 * creates the handler; super.onCreate then runs setUpViews, which fills the views, fetches
 * products and starts the countdown. Product details arrive in finishedLoadingItems, which stores
 * the full and discounted SkuDetails that updatePrices uses for each payment method. Every exit
 * through finish records the skip in prefs and raises a repeat count, which onCreate later appends
 * to offerReason. The prefsKeyOfferingDiscount flag is set in onStart and onResume and cleared in
 * onPause.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import common.defaultPrefs as appPrefs
import common.editor
import helpers.elevation
import helpers.elevationResting
import resources.getString as formattedString
import common.getInt
import resources.getStringResourceByName
import resources.quantityString as pluralString
import resources.getString as resString
import common.put as setBoolean
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.buy
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.trackedProductId as stripExtension
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.asNumber
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import helpers.fromHtml as resolveTags
import logging.logException
import util.formatTime as msToTimeText
import analytics.Analytics
import tracking.PurchaseListener
import kotlinx.android.synthetic.main.activity_credit_offer.*
import java.util.concurrent.TimeUnit

class CreditOfferActivity : ToolbarActivity(), CreditsIab, PurchaseListener, AdapterView.OnItemSelectedListener {

    override val layoutResId: Int get() = R.layout.activity_credit_offer
    override var purchases: List<Purchase>? = null
    override fun String.tracked(): String = stripExtension(this, trackingSource)
    override var trackingSource: String? = null

    private var billingHelperInstance: BillingHelper? = null

    /**
     * Created on first access and reused after that, so the onStart connection and the onDestroy
     * endConnection call act on the same helper.
     */
    override val billingHelper: BillingHelper
        get() {
            if (billingHelperInstance == null)
                billingHelperInstance = BillingHelper()
            return billingHelperInstance!!
        }

    private var fullSku: SkuDetails? = null
    private var discountedSku: SkuDetails? = null

    /**
     * Taken from the "OFFER" extra in onCreate, or a default "credits" offer when the extra is
     * missing, and checked there and in onStart and onResume.
     */
    private lateinit var limitedOffer: LimitedOffer

    /**
     * Set once the user buys or skips, or when onCreate rejects the offer. It is saved across
     * recreation and stops countdown from posting itself again.
     */
    private var reacted = false

    private lateinit var mainThreadHandler: Handler

    override var offerReason = ""

    override fun setUpViews(savedInstanceState: Bundle?) {
        progressView?.visibility = View.GONE
        creditPacks.dropDown.paymentMethod.set(sPaymentMethod)
        creditPacks.button.buy.set(bBuyCredit)
        appBarLayout?.elevation(true)
        llBottomHalf.elevationResting(true)
        // Shows the starting counter straight away, before the first countdown run one second
        // later.
        tvCounter.text = msToTimeText(TimeUnit.SECONDS.toMillis(counter.toLong()), TimeUnit.MINUTES.toMillis(1))

        sPaymentMethod.adapter = Iab.PaymentMethodAdapter(this)
        sPaymentMethod.onItemSelectedListener = this

        // Buys the last product id, which finishedLoadingItems pairs with discountedSku.
        bBuyCredit.setOnClickListener {
            reacted = true
            buy(productIds.last())
        }

        bSkip.setOnClickListener {
            reacted = true
            finish()
        }

        // Optional config values name string resources for the button and headline. A lookup
        // failure is logged and the default texts stay.
        val offerWording = Dorderio.config?.optJSONObject("pricing")?.optJSONObject("offer_wording")
        if (offerWording != null) {
            try {
                offerWording.optStringNullWithDefaults("cta_credits")?.let { bBuyCredit.text = it.getStringResourceByName("string") }
                offerWording.optStringNullWithDefaults("title_credits")?.let { tvOfferHeadline.text = it.getStringResourceByName("string") }
            } catch (e: Throwable) {
                logException(6, e)
            }
        }

        fetchProducts()

        // reacted may already be true when a saved state is restored, so a recreated screen does
        // not restart a countdown the user has already answered.
        if (!reacted)
            mainThreadHandler.postDelayed(countdown, 1000L)
    }

    override fun onUpPressed(): Boolean {
        super.onUpPressed()
        return true
    }

    /**
     * Every exit (skip, lapse, logged out, ineligible offer) runs through here. It marks the offer
     * as skipped, stamps the time, and adds one to the repeat count. commit() writes before the
     * activity closes.
     */
    override fun finish() {
        prefs.editor()
            .putBoolean("prefsKeySkippedCreditsOffer", true)
            .putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())
            .putInt("prefsKeyLimitedOfferRepeat", prefs.getInt("prefsKeyLimitedOfferRepeat") + 1)
            .commit()
        super.finish()
    }

    /**
     * skuDetailsFor compares against the first of these ids, so "credits.3.full.1" resolves to
     * fullSku.
     */
    override val discountedSkuIds: List<String> = listOf("credits.3.full.1", "credits.3.discount.1")
    /**
     * The credit count is read from the discounted Google SKU description only when paying through
     * Google. Otherwise the prefs value "largeCreditPackAmount" is used, or 30 when it is absent.
     * The savings label compares the discounted amount with the full amount.
     */
    override fun updatePrices(paymentMethod: PaymentMethod) {
        val fullMonthlyPrice = productIds.first().getPriceAmount(fullSku, paymentMethod)
        val discountedMonthlyPrice = productIds.last().getPriceAmount(discountedSku, paymentMethod)
        val fullMonthlyPriceLabel = productIds.first().getPrice(fullSku, paymentMethod)
        val discountedPriceLabel = productIds.last().getPrice(discountedSku, paymentMethod)

        var numCredits: Int? = null

        if (paymentMethod == PaymentMethod.GOOGLE) {
            numCredits = discountedSku?.description?.asNumber()
        }

        val credits = numCredits ?: appPrefs().getInt("largeCreditPackAmount", 30)

        tvDescription.text = resString(R.string.stock_up_on_credits_and_unlock_tons_of_content_as_you_go).resolveTags()
        tvPriceFull.text = fullMonthlyPriceLabel
        tvPriceDiscounted.text = pluralString(R.plurals.p_s2_for_d1_credits, credits, discountedPriceLabel)
        tvSave.text = formattedString(R.string.save_d, Iab.savings(discountedMonthlyPrice, fullMonthlyPrice))
    }

    override fun finishedLoadingItems(list: List<SkuDetails>) {
        fullSku = list.firstOrNull { it.sku == productIds.first() }
        discountedSku = list.firstOrNull { it.sku == productIds.last() }
        // Prices are refreshed here only for GOOGLE. Other payment methods get their prices when
        // they are selected.
        paymentMethod.let { if (it == PaymentMethod.GOOGLE) updatePrices(it) }
    }

    /**
     * Returns fullSku for the first product id or "credits.3.full.1". Any other id, for example
     * "credits.3.discount.1", gets discountedSku.
     */
    override fun skuDetailsFor(product: String): SkuDetails? =
        if (product != productIds.first() && product != discountedSkuIds.first()) discountedSku else fullSku

    /**
     * The spinner position is used as the PaymentMethod ordinal, so the adapter must list methods
     * in enum order. With no spinner the getter falls back to ordinal 0.
     */
    override var paymentMethod: PaymentMethod
        get() = PaymentMethod.values()[sPaymentMethod?.selectedItemPosition ?: 0]
        set(value) {
            selectPaymentMethod(value) {
                sPaymentMethod?.let {
                    it.setSelection(value.ordinal)
                    updatePrices(value)
                }
            }
        }
    override fun selectPaymentMethod(paymentMethod: PaymentMethod, andDo: () -> Unit) = super<CreditsIab>.selectPaymentMethod(paymentMethod, andDo)

    /**
     * If shouldPayByCard() holds, switching to CARD first means the refetch runs with the card
     * method selected.
     */
    override fun refreshProducts() {
        if (shouldPayByCard())
            paymentMethod = PaymentMethod.CARD
        fetchProducts()
    }

    /**
     * Seconds left on the offer. It starts at 120, so the offer lapses after 120 countdown runs
     * unless a saved value replaces it.
     */
    private var counter = 120

    /**
     * A task run once a second to update the visible [counter].
     * If the counter has reached 0 with no reaction, the lapse is tracked and the offer may be skipped.
     */
    private val countdown = object : Runnable {
        override fun run() {
            counter--

            when {
                // A logged-out user gets no countdown; the screen closes at once.
                !isLoggedIn -> finish()
                else -> {
                    tvCounter?.text = msToTimeText(TimeUnit.SECONDS.toMillis(counter.toLong()), TimeUnit.MINUTES.toMillis(1))

                    when {
                        !isDestroyed && !reacted -> {
                            if (counter > 0)
                                mainThreadHandler.postDelayed(this, 1000)
                            else if (!isDialogShowing) {
                                Analytics.onEvent("Timed credit offer lapsed", mapOf("reason" to offerReason))

                                if (Dorderio.config?.optJSONObject("pricing")?.optBoolean("lapse_offers") == true)
                                    bSkip.callOnClick()
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Counter, reacted and the handler are prepared before super.onCreate because setUpViews reads
     * counter and reacted and posts to mainThreadHandler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        limitedOffer = intent.extras?.getDeserialized("OFFER", object : TypeToken<LimitedOffer>() {})
            ?: LimitedOffer("credits", "", 0L)

        if (savedInstanceState != null) {
            counter = savedInstanceState.getInt("COUNTER")
            reacted = savedInstanceState.getBoolean("REACTED")
        } else
            prefs.setBoolean("prefsKeySeenCreditPacksScreen", true)

        mainThreadHandler = Handler(Looper.getMainLooper())

        super.onCreate(savedInstanceState)

        restoreState(savedInstanceState)

        // Adds the number of earlier exits to the tracked reason. For example, an empty reason
        // with a repeat count of 2 becomes " 2".
        val repeat = prefs.getInt("prefsKeyLimitedOfferRepeat")
        if (repeat > 0)
            offerReason += " $repeat"

        if (savedInstanceState == null) {
            initTracking("credit packs")
            Analytics.trackOffer("credits", offerReason)
        }

        // A fresh launch that did not come from a redirect, with an ineligible offer, closes at
        // once. reacted is set afterwards so the countdown that setUpViews already posted stops
        // rescheduling.
        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null && !limitedOffer.isEligibleFor("credits", null)) {
            finish()
            reacted = true
        } else
            prefs.setBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onResume() {
        super.onResume()
        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.isAvailableFor("credits"))
            prefs.setBoolean("prefsKeyOfferingDiscount", true)
    }

    /**
     * The flag is set only while this screen is started or resumed, and onStart and onResume set
     * it again.
     */
    override fun onPause() {
        prefs.setBoolean("prefsKeyOfferingDiscount", false)
        super.onPause()
    }

    override fun onDestroy() {
        billingHelper.endConnection()

        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        connectBilling(null)

        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.isEligibleFor("credits", null))
            prefs.setBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onEventMainThread(event: Event) = super<CreditsIab>.onEventMainThread(event)

    /**
     * COUNTER and REACTED are read back in onCreate, so the countdown resumes where it stopped.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
        outState.putInt("COUNTER", counter)
        outState.putBoolean("REACTED", reacted)
    }

    /**
     * The position maps straight to a PaymentMethod ordinal, and the prices for that method are
     * shown through the selectPaymentMethod callback.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectPaymentMethod(PaymentMethod.values()[position]) {
            updatePrices(PaymentMethod.values()[position])
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onPurchaseCancelled() {}

    override fun onPurchaseFailed() {}

    override fun onPurchaseFinished(success: Boolean) {}

}

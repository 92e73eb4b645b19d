/*
 * Shows a timed, discounted subscription offer with a countdown that ticks once a second on the
 * main thread and can dismiss the offer when time runs out. onCreate works out the offer and the
 * two product lines (full price and discount) from saved state, intent extras or the offer period.
 * It may also preload product details passed in the intent, then either flags the discount as
 * being offered or closes the screen straight away. onCreateView wires up the views, the remotely
 * configured wording and the buy button. updatePrices draws the prices and runs when billing is
 * ready, when product details arrive, when a payment method is picked and once after the views are
 * built. The reacted flag is shared by the buy button, the tour callback, the countdown and saved
 * state, and it stops the timer once the user has acted; finish records the skip in user prefs.
 */
package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RelativeLayout

import core.*
import resources.getString as string
import resources.getString as formatString
import resources.resourceId
import resources.color
import resources.displayMetrics
import resources.hexColor as html
import com.dorderio.app.utilities.getUserLocale as currentLocale

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.*
import com.dorderio.core.util.*
import com.dorderio.flyers.R

import html.*
import com.dorderio.app.utilities.remoteProducts as getSubscriptionSkus
import com.dorderio.app.utilities.formatUsdPrice as getUsdPrice
import com.dorderio.app.utilities.isBackgroundRemovalFree as isBackgroundRemoverFree
import com.dorderio.app.utilities.isPdfFlavor as isPdfEditor
import com.dorderio.core.util.getExtraSerialized as getExtraDeserialized
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.core.util.capitalized as capitalizeFirst
import common.put as setBoolean
import common.defaultPrefs
import common.getDouble
import common.getInt
import common.editor
import ui.applyTopInsetPadding as fitToInsets
import ui.doOnApplyInsets as onApplyWindowInsets
import views.setPaddingAll as applyPadding
import resources.dp as csp

import util.formatTime
import logging.logException

import views.*

import analytics.Analytics
import analytics.Trackable

import java.util.concurrent.TimeUnit

import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_scrollable_upgrade_offer.*

class ScrollableUpgradeOfferActivity : UpgradeActivity(), Trackable, AdapterView.OnItemSelectedListener {
    // Comes from the OFFER extra, or a default "annual" offer when the extra is absent, and
    // decides whether the screen may stay open.
    private lateinit var limitedOffer: LimitedOffer

    // Both details stay null until setDetails or the intent extras fill them, and updatePrices
    // falls back to fixed prices for whichever is null.
    private var fullPriceDetails: SkuDetails? = null
    private var discountSubscription: SkuDetails? = null

    // Once true, the countdown stops rescheduling itself; it is restored from saved state so a
    // rotation does not restart the timer after the user has acted.
    private var reacted = false

    private lateinit var mainThreadHandler: Handler

    // Five minutes, in seconds, decremented once per tick and saved under COUNTER.
    private var secondsLeft = 5 * 60
    // Whether a line name contains "annual" picks yearly or monthly fallback product ids and
    // prices throughout the class.
    private var fullPriceProductLine = "pro_plus_annual"
    private var discountProductLine = "pro_plus_annual_discount"

    private val isAnnualDiscount: Boolean
        get() = discountProductLine.contains("annual")

    override val layoutResId = R.layout.activity_scrollable_upgrade_offer

    // Any product id containing ".discount." maps to the discount details, for example
    // "com.dorderio.pro.yearly.discount.2"; every other id maps to the full-price details.
    override fun getSkuDetails(product: String) =
        if (product.contains(".discount."))
            discountSubscription
        else
            fullPriceDetails

    override fun onIabReady() {
        super.onIabReady()

        updatePrices(paymentMethod)
    }

    override fun setDetails(skuDetails: List<SkuDetails>) {
        // Candidate product ids for each line come from getSubscriptionSkus, with a single
        // built-in id as the default list, and are mapped through tracked before matching.
        val fullPriceSkus = getSubscriptionSkus(fullPriceProductLine, listOf(if (fullPriceProductLine.contains("annual")) "com.dorderio.pro.yearly.2" else "com.dorderio.pro.monthly.2")).map { it.tracked }
        val discountSkus = getSubscriptionSkus(discountProductLine, listOf(if (isAnnualDiscount) "com.dorderio.pro.yearly.discount.2" else "com.dorderio.pro.monthly.discount.1")).map { it.tracked }

        // Among the available products, pick the one listed first for each product line
        fullPriceDetails = skuDetails.asSequence().filter { it.sku in fullPriceSkus }.sortedBy { fullPriceSkus.indexOf(it.sku) }.firstOrNull()

        // If no returned detail matches a candidate, the field becomes null rather than keeping
        // its old value.
        discountSubscription = skuDetails.asSequence().filter { it.sku in discountSkus }.sortedBy { discountSkus.indexOf(it.sku) }.firstOrNull()

        // Prices are redrawn here only for GOOGLE; other methods keep their current text until
        // something else calls updatePrices.
        if (paymentMethod == PaymentMethod.GOOGLE)
            updatePrices(paymentMethod)
    }

    // Returns true whatever the base class returns.
    override fun tryPopCurrentScreen(): Boolean {
        super.tryPopCurrentScreen()

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        limitedOffer = intent.extras?.getDeserialized("OFFER", object : TypeToken<LimitedOffer>() {})
            ?: LimitedOffer("upgradeScrollable", "annual", 0L)

        // Saved state takes precedence over intent extras, so the counter, the reacted flag and
        // the chosen lines survive recreation.
        val productLines = if (savedInstanceState != null) {
            secondsLeft = savedInstanceState.getInt("COUNTER")
            reacted = savedInstanceState.getBoolean("REACTED")
            Pair(
                savedInstanceState.getString("FULL_PRICE_PRODUCT_LINE"),
                savedInstanceState.getString("PRODUCT_LINE")
            )
        } else {
            // Only a fresh launch marks the upgrade screen as seen.
            userPrefs.setBoolean("prefsKeySeenUpgradeScreen", true)

            // An explicit extra wins; otherwise the period decides, with "monthly" giving the
            // monthly line and any other period, including the default "annual", giving the annual
            // line.
            val pl1Id = intent.getStringExtra("FULL_PRICE_PRODUCT_LINE") ?: if (limitedOffer.period == "monthly") {
                "pro_plus_monthly"
            } else {
                "pro_plus_annual"
            }

            val pl2Id = intent.getStringExtra("PRODUCT_LINE") ?: if (limitedOffer.period == "monthly") {
                "pro_plus_monthly_discount"
            } else {
                "pro_plus_annual_discount"
            }

            Pair(pl1Id, pl2Id)
        }

        // A null entry, such as a missing key in the restored bundle, leaves the field's default
        // in place.
        productLines.first?.let {
            fullPriceProductLine = it
        }

        productLines.second?.let {
            discountProductLine = it
        }

        mainThreadHandler = Handler(Looper.getMainLooper())

        with(intent) {
            // Both extras must be present; each holds the JSON that the SkuDetails constructor
            // parses, and then the purchases to replace and the held product ids are read as well.
            if (hasExtra("FULL_PRICE_PRODUCT_DETAILS") && hasExtra("PRODUCT_DETAILS")) {
                loading = true
                fullPriceDetails = SkuDetails(getStringExtra("FULL_PRICE_PRODUCT_DETAILS")!!)
                discountSubscription = SkuDetails(getStringExtra("PRODUCT_DETAILS")!!)
                purchases = getExtraDeserialized("PURCHASES_TO_REPLACE", object : TypeToken<List<Purchase>>() {})
                productIds = extras?.getDeserialized("ACCOUNT_HOLD_PRODUCT_IDS", object : TypeToken<List<String>>() {})
            }
        }

        // Fields above are assigned before the base onCreate runs, so they already hold their
        // values when it does.
        super.onCreate(savedInstanceState)

        val offerNum = userPrefs.getInt("prefsKeyLimitedOfferRepeat")

        // Appends the repeat count to the tracking reason, so reason "x" with count 2 becomes "x
        // 2".
        if (offerNum > 0)
            reason = "${reason} $offerNum"

        // Tracking happens only on a fresh launch, so a rotation does not log a second screen
        // view.
        if (savedInstanceState == null) {
            trackEvent("upgrade")
            Analytics.trackScreen("upgrade", reason)
        }

        // A redirect, a restored instance or an available offer keeps the screen open; otherwise
        // finish records a skip and reacted is set so that any pending countdown tick does not
        // post another.
        if (intent.getBooleanExtra("FROM_REDIRECT", false) || savedInstanceState != null || limitedOffer.isAvailableFor("upgradeScrollable")) {
            userPrefs.setBoolean("prefsKeyOfferingDiscount", true)
        } else {
            finish()
            reacted = true
            return
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // 300 seconds becomes 300000 milliseconds before formatting, with one minute passed as the
        // second argument.
        val countdown = TimeUnit.SECONDS.toMillis(secondsLeft.toLong()).formatTime(TimeUnit.MINUTES.toMillis(1))

        tvCounter.text = countdown
        tvFloatingCounter.text = countdown

        llTopHalf.fitToInsets(true)

        llOverview.applyPadding(16.csp)

        tvTemplatesFeature.text = string(R.string.get_access_to_1000s_of_premium_templates).styleWithColorsDefinedByAnchors()

        // With free background removal that feature row is hidden; otherwise, on screens at or
        // below XXHIGH density, one other row is dropped to save space, chosen by flavor.
        if (isBackgroundRemoverFree) {
            llBackgroundRemoverFeature.visibility = View.GONE
        } else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            (if (isPdfEditor) llTemplatesFeature else llPdfFeature).visibility = View.GONE
        }

        paymentSpinner?.adapter = Iab.PaymentMethodAdapter(this@ScrollableUpgradeOfferActivity)

        paymentSpinner?.onItemSelectedListener = this@ScrollableUpgradeOfferActivity

        // The spinner is hidden but still wired, so a selection would still reprice through
        // onItemSelected.
        paymentSpinner?.visibility = View.GONE

        bUpgrade.setOnClickListener {
            reacted = true

            // Without loaded discount details, the fixed discount id for the current period is
            // bought instead.
            val productId = discountSubscription?.sku ?: (if (isAnnualDiscount) "com.dorderio.pro.yearly.discount.2" else "com.dorderio.pro.monthly.discount.1").tracked
            buy(productId)
        }

        // Stores the layout margins keyed by the view's hash code, so the insets listener can add
        // insets to them without compounding on repeated calls.
        with(clFloatingCounter.layoutParams as ViewGroup.MarginLayoutParams) {
            paddedRects.put(clFloatingCounter.hashCode(), Rect(leftMargin, topMargin, rightMargin, bottomMargin))
        }

        // Keep the original margins and add the system window insets on top of them
        clFloatingCounter.onApplyWindowInsets { insets ->
            val rect = paddedRects.get(hashCode())

            (layoutParams as ViewGroup.MarginLayoutParams).setMargins(insets.systemWindowInsetLeft + rect.left, insets.systemWindowInsetTop + rect.top, insets.systemWindowInsetRight + rect.right, rect.bottom)
            // Bottom inset is not added; only left, top and right insets shift the counter.
            requestLayout()
        }

        // After the first layout, while the scroll sits in the upper half, the floating counter
        // slides up by the scroll view's height, out of sight.
        scrollView?.onLaidOut {
            val h = height
            if (scrollY < h / 2)
                clFloatingCounter?.animate()?.translationY(-h.toFloat())
        }

        Dorderio.config?.optJSONObject("pricing")?.optJSONObject("offer_wording")?.let { offerWording ->
            try {
                offerWording.optStringNullWithDefaults("cta")?.let {
                    bUpgrade.setText(resourceId(it, "string"))
                }

                offerWording.optStringNullWithDefaults("title")?.let {
                    // Names containing "_s_", starting with "s_" or ending with "_s" are treated
                    // as format strings and get the user's first name; any other name is set as
                    // plain text.
                    if (it.contains("_s_") || it.startsWith("s_") || it.endsWith("_s")) {
                        tvOfferHeadline.apply {
                            isAllCaps = false
                            text = formatString(resourceId(it, "string"), userFirstName)
                        }
                    } else {
                        tvOfferHeadline.setText(resourceId(it, "string"))
                    }
                }

                offerWording.optStringNullWithDefaults("badge")?.let {
                    if (it.contains("_s_") || it.startsWith("s_") || it.endsWith("_s")) {
                        // A personalised badge is aligned to the headline's start instead of being
                        // centred.
                        tvOfferBadge.apply {
                            (layoutParams as? RelativeLayout.LayoutParams)?.apply {
                                removeRule(RelativeLayout.CENTER_HORIZONTAL)
                                addRule(RelativeLayout.ALIGN_START, R.id.tvOfferHeadline)
                            }
                            isAllCaps = false
                            text = formatString(resourceId(it, "string"), userFirstName)
                        }
                    } else {
                        tvOfferBadge.setText(resourceId(it, "string"))
                    }
                }
            } catch (t: Throwable) {
                // Any failure, such as an unknown resource name, is logged and leaves the layout's
                // default wording in place.
                logException(6, t)
            }
        }

        updatePrices(paymentMethod)

        // Starts the first tick one second out unless the user has already acted.
        if (!reacted)
            mainThreadHandler.postDelayed(countdownTask, 1000)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("COUNTER", secondsLeft)
        outState.putBoolean("REACTED", reacted)
        outState.putString("FULL_PRICE_PRODUCT_LINE", fullPriceProductLine)
        outState.putString("PRODUCT_LINE", discountProductLine)
    }

    override fun onScrollChanged() {
        super.onScrollChanged()

        // Slide the floating counter out above the screen while in the upper half, back in below it
        scrollView?.let {
            // For example, with height 1000 the counter is hidden for scrollY below 500 and shown
            // from 500 on.
            val scrollY = it.scrollY
            val height = it.height

            if (scrollY < height / 2) {
                if (clFloatingCounter.translationY == 0f) {
                    // Setting -1 first makes both equality checks fail while the animation runs,
                    // so further scroll events don't restart it.
                    clFloatingCounter.translationY = -1f
                    clFloatingCounter.animate().translationY(-height.toFloat())
                }
            } else if (clFloatingCounter.translationY == -height.toFloat()) {
                // Starting just off the hidden position likewise blocks re-triggering during the
                // slide back to 0.
                clFloatingCounter.translationY = 1f - height
                clFloatingCounter.animate().translationY(0f)
            }
        }
    }

    // onStart and onResume both set the offering flag under the same condition, and onPause clears
    // it, so it is true only while the screen is in front.
    override fun onResume() {
        super.onResume()

        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.isAvailableFor("upgradeScrollable"))
            userPrefs.setBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onStart() {
        super.onStart()

        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.isAvailableFor("upgradeScrollable"))
            userPrefs.setBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onPause() {
        userPrefs.setBoolean("prefsKeyOfferingDiscount", false)

        super.onPause()
    }

    // Each tick lowers the counter, closes the screen if the user is logged out, redraws both
    // counters and reposts itself until it is destroyed, the user reacts or zero is reached.
    private val countdownTask = object : Runnable {
        override fun run() {
            secondsLeft--

            if (!isLoggedIn) {
                finish()
                return
            }

            val countdown = TimeUnit.SECONDS.toMillis(secondsLeft.toLong()).formatTime(TimeUnit.MINUTES.toMillis(1))

            // Safe calls because views may be gone when a late tick runs.
            tvCounter?.text = countdown
            tvFloatingCounter?.text = countdown

            if (!isDestroyed && !reacted) {
                if (secondsLeft > 0) {
                    mainThreadHandler.postDelayed(this, 1000)
                } else {
                    // When time runs out with no dialog open, the lapse is logged and, if the
                    // remote config sets lapse_offers, the "later" button is clicked for the user.
                    if (!isDialogShowing) {
                        Analytics.event("Timed scrollable upgrade offer lapsed", mapOf(Pair("reason", reason)))

                        // The remote config may ask to dismiss the offer once it has lapsed
                        Dorderio.config?.optJSONObject("pricing")?.let { pricing ->
                            if (pricing.optBoolean("lapse_offers"))
                                bLater?.callOnClick()
                        }
                    }
                }
            }
        }
    }

    override fun onTourFinished() {
        reacted = true
    }

    // Period flags start from the line names, and for Google methods they are overridden by
    // whether the loaded product ids contain ".yearly.".
    @SuppressLint("SetTextI18n")
    fun updatePrices(paymentMethod: PaymentMethod) {
        var isFull = fullPriceProductLine.contains("annual")
        var isDiscount = isAnnualDiscount
        var fullPrice = if (isFull) 59.40 else 9.95
        var discountPrice: Double

        val formattedDiscountPrice: String = when (paymentMethod) {
            PaymentMethod.GOOGLE,
            PaymentMethod.GOOGLE_PAY -> {
                val fallbackDiscountPrice = if (isDiscount) 35.60 else 4.95

                fullPriceDetails?.let {
                    // Billing amounts are in micros and an introductory price is preferred, so
                    // 35_600_000 micros becomes 35.60.
                    fullPrice = (if (it.introductoryPriceAmountMicros > 0)
                        it.introductoryPriceAmountMicros
                    else
                        it.priceAmountMicros) / 1_000_000.0
                }

                discountPrice = discountSubscription?.let {
                    (if (it.introductoryPriceAmountMicros > 0)
                        it.introductoryPriceAmountMicros
                    else
                        it.priceAmountMicros) / 1_000_000.0
                } ?: fallbackDiscountPrice

                // The displayed string is the store's formatted price, or the fallback formatted
                // as US dollars when no details are loaded.
                val priceWithoutCurrency = discountSubscription?.let {
                    if (it.introductoryPriceAmountMicros > 0)
                        it.introductoryPrice
                    else
                        it.price
                } ?: getUsdPrice(fallbackDiscountPrice)

                fullPriceDetails?.sku?.let {
                    isFull = it.contains(".yearly.")
                }

                discountSubscription?.sku?.let {
                    isDiscount = it.contains(".yearly.")
                }

                priceWithoutCurrency
            }
            PaymentMethod.CARD -> {
                // Card prices are read from default prefs, with the same fixed values used as
                // fallbacks.
                fullPrice = defaultPrefs().getDouble(
                    if (isFull)
                        "annualSubscriptionPrice"
                    else
                        "monthlySubscriptionPrice", fullPrice
                )

                discountPrice = defaultPrefs().getDouble(
                    if (isDiscount)
                        "annualDiscountSubscriptionPrice"
                    else
                        "monthlyDiscountSubscriptionPrice", if (isDiscount) 35.60 else 4.95
                )

                getUsdPrice(discountPrice)
            }
        }

        // Brings the full price to the discount's period before the percentage is computed; for
        // example, an annual full price of 59.40 against a monthly discount becomes 4.95 per
        // month.
        if (isFull && !isDiscount) {
            tvPriceDiscounted.text =
                formatString(R.string.only_s_per_month, formattedDiscountPrice).capitalizeFirst()

            fullPrice /= 12.0
        } else if (!isFull && isDiscount) {
            fullPrice *= 12.0

            tvPriceDiscounted.text =
                formatString(R.string.only_s_per_year, formattedDiscountPrice).capitalizeFirst()
        } else {
            tvPriceDiscounted.text = formatString(
                if (isDiscount)
                    R.string.only_s_per_year
                else
                    R.string.only_s_per_month,
                formattedDiscountPrice
            ).capitalizeFirst()
        }

        // For example, a yearly discount of 35.60 gives about 0.68 per week, and a monthly 4.95
        // gives 59.40 a year, about 1.14 per week.
        val priceAnnual = (if (isDiscount) 1 else 12) * discountPrice
        val pricePerWeek = priceAnnual / 52.0

        // Appends the weekly price, in gray and in brackets, to the text set above; the empty
        // first argument leaves only the bracketed part.
        tvPriceDiscounted.text =
            "${tvPriceDiscounted.textString()}<font color='${color(R.color.gray6).html}'>${formatString(
                R.string.s1_s2_in_brackets,
                "",
                formatString(R.string.s_per_week, formatPrice(
                    formattedDiscountPrice,
                    pricePerWeek
                ))
            )}</font>".styleWithColorsDefinedByAnchors()

        val percentageOff = Iab.discountPercentage(discountPrice, fullPrice)

        tvUpgradeTitle?.text = formatString(R.string.get_pro_plus_at_d_percent_off, percentageOff)

        // Hides the underline when the localized title shows neither " Off" nor a percent sign.
        tvUpgradeTitle?.textString()?.let { txt ->
            if (!txt.endsWith(" Off") && !txt.contains('%') && !txt.contains(percentSign(currentLocale())))
                ivUnderline?.visibility = View.GONE
        }

        // Strip ASCII and full width exclamation marks
        tvSave?.text =
            formatString(R.string.save_d, percentageOff).removePrefix("!").removeSuffix("!").removeSuffix("\uFF01")
    }

    override fun showToolbar() = false

    override fun showBackArrow() = false

    override fun isFullScreen() = true

    override fun showTitle() = false

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        // Spinner position is used as the enum ordinal, so the adapter's order must match
        // PaymentMethod's order.
        val paymentMethod = PaymentMethod.values()[i]
        updatePrices(paymentMethod)
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) = Unit

    override fun finish() {
        // Marks the offer as skipped, stamps the time and raises the repeat count that onCreate
        // adds to the reason; commit writes synchronously before the activity finishes.
        userPrefs.editor()
            .putBoolean("prefsKeySkippedUpgradeOffer", true)
            .putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())
            .putInt("prefsKeyLimitedOfferRepeat", userPrefs.getInt("prefsKeyLimitedOfferRepeat") + 1)
            .commit()

        super.finish()
    }
}

package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import analytics.Analytics
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.getDeserialized
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import common.put

/**
 * The upgrade screen as a limited offer: the plan at its discounted price, bought through the
 * store. It opens from an offer ([LimitedOffer.show]) or an e-mail campaign link (RedirectActivity,
 * "FROM_REDIRECT"); otherwise it closes at once when the user isn't eligible for the offer.
 */
class UpgradeOfferActivity : UpgradeActivity() {

    private lateinit var limitedOffer: LimitedOffer

    /** The discounted plan of the offer's period. */
    private val discountProduct: String
        get() = if (limitedOffer.period == "monthly") "com.dorderio.pro.monthly.discount.1" else "com.dorderio.pro.yearly.discount.2"

    override val layoutId: Int
        get() = R.layout.activity_upgrade_sign_up

    override fun isOffer(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        limitedOffer = intent.extras?.getDeserialized("OFFER", object : TypeToken<LimitedOffer>() {})
            ?: LimitedOffer("upgrade", "annual", 0L)

        super.onCreate(savedInstanceState)

        if (savedInstanceState == null)
            Analytics.trackOffer("upgrade", reason)

        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null && !limitedOffer.isEligibleFor("upgrade", reason)) {
            ignoreFinishAndStop()
            finish()
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // The offer sells the discounted plan only
        limitToProduct(discountProduct.tracked())
        findViewById<View?>(R.id.bUpgrade)?.setOnClickListener { purchase(discountProduct.tracked()) }
    }

    override fun onResume() {
        super.onResume()
        // Set only while the offer is in front, so no other offer is shown over it
        userPrefs.put("prefsKeyOfferingDiscount", true)
    }

    override fun onPause() {
        userPrefs.put("prefsKeyOfferingDiscount", false)
        super.onPause()
    }
}

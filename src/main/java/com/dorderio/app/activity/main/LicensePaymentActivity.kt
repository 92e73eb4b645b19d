/*
 * Shows a grid of licenseables and takes payment to license them, sharing a process-wide cart with
 * other instances. onCreate builds the list from intent extras, merges in cart entries, and sets
 * up payment before calling super.onCreate. Checkout pays with the chosen method, and a card token
 * is passed on to payWithToken. A successful payment leads to licenseAfterPayment and then
 * onLicensed. Leaving through the add-to-cart menu item makes finish copy the list into the cart,
 * and full licensing empties the cart instead.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.handleLicensedAssets
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.getJson
import com.dorderio.core.util.setLightStatusBar
import com.dorderio.core.util.getExtraSerialized as getJsonExtra
import com.dorderio.core.util.serialized as toJson
import com.dorderio.core.view.CollapsingToolbarLayoutWithScrimListener
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.stripe.android.model.Token
import ui.tinted as setTint
import org.json.JSONObject
import resources.drawable
import resources.iconColor

abstract class LicensePaymentActivity : RecyclerActivity<Licenseable>(), LicensePayment {
    override lateinit var productVar: String
    override lateinit var licenseables: MutableList<Licenseable>
    override lateinit var licensed: List<Licenseable>
    override lateinit var previouslyLicensedAssets: List<BrandKitAsset>
    override var emptyAllowed = false
    override var licenseLimitChecked: Boolean? = null
    override lateinit var googlePayClient: GooglePay.Client
    protected var focusedItem: Licenseable? = null
    private var collapsed = false
    private var addedToCart = false
    override var paymentMethod: PaymentMethod = PaymentMethod.CARD
        set(value) {
            field = value
            refreshPayment()
        }

    override fun spanCount(): Int? = 4

    override val menuId get() = R.menu.add_to_cart

    /**
     * Drops the id from the shared cart and from this list, but calls removeLicenseable and
     * refresh only if the list held it; an emptied list closes the screen unless emptyAllowed is
     * set, and it is false by default.
     */
    override fun onRemoveFromCart(licenseId: String) {
        cart.removeAll { it.licenseId == licenseId }

        if (licenseables.removeAll { it.licenseId == licenseId }) {
            removeLicenseable(licenseId)
            refresh()
        }

        if (licenseables.isEmpty() && !emptyAllowed)
            finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleGooglePayResult(requestCode, resultCode, data)
    }

    override fun hasItems() = itemCount != 0

    override fun supportsPullToRefresh() = false

    override fun needsPayment() = !hasEnoughCredits()

    override fun onPaymentUpdated() {
    }

    override fun itemsToLicense() = licenseables

    override fun supportsSearch() = false

    override fun licenseLimitState(): Boolean? = resolveLicenseLimit(licenseLimitChecked)

    override fun onLicensed(
        assetsByLicenseId: Map<String, Collection<BrandKitAsset>>,
        assets: List<BrandKitAsset>,
        joParams: JSONObject,
        allLicensed: Boolean
    ) {
        // Clearing addedToCart first keeps finish from refilling the cart that is cleared next;
        // the result assets include those licensed earlier, and finish runs in the callback.
        if (allLicensed) {
            addedToCart = false

            cart.clear()

            setResult(Activity.RESULT_OK)
            handleLicensedAssets(this, assets + previouslyLicensedAssets) { finish() }
        } else {
            // Only ids that appear as keys of assetsByLicenseId leave the cart, so unlicensed
            // items stay for a later attempt.
            cart.removeAll { it.licenseId in assetsByLicenseId }
        }

        super.onLicensed(assetsByLicenseId, assets, joParams, allLicensed)
    }

    override fun onPaymentSuccess(joResult: JSONObject?, joParams: JSONObject): Boolean {
        licenseAfterPayment(joResult, joParams)
        return true
    }

    override val hostActivity: ToolbarActivity get() = this

    override fun homeIndicatorColor(): Int {
        // The icon color is used only while the toolbar is collapsed, and -1 is returned
        // otherwise.
        return if (collapsed) iconColor() else -1
    }

    override val paymentCurrency get() = "USD"
    override val paymentReason get() = "Licensing"
    override val paymentFlow get() = paymentMethod.flow

    override fun selectPaymentMethod(method: PaymentMethod) {
        if (method != paymentMethod)
            paymentMethod = method
    }

    override fun checkout() {
        pay(paymentMethod)
    }

    override fun onSuccess(result: Token) {
        payWithToken(result.id)
    }

    override fun onPaymentStateChanged(refreshCheckoutWidget: Boolean) {
        super.onPaymentStateChanged(refreshCheckoutWidget)

        if (!refreshCheckoutWidget)
            showCheckoutWidget(false)
    }

    override fun onLicenseablesChanged() {
        // Writes the current list back into the intent, so a recreated activity reads the edited
        // list in onCreate rather than the original one.
        intent.putExtra("argLicenseables", licenseables.toJson(object : TypeToken<List<Licenseable>>() {}))
        refreshPayment()
        refreshCheckoutButton()
    }

    override fun progressView(): View? = findViewById(R.id.progressMain)

    override fun onCreate(savedInstanceState: Bundle?) {
        // This local shadows the field, which is set below, after the merge.
        val focusedItem: Licenseable? = intent.extras?.getJson("item", object : TypeToken<Licenseable>() {})

        licenseables = intent.getJsonExtra("argLicenseables", object : TypeToken<MutableList<Licenseable>>() {})
            ?: (focusedItem?.let { mutableListOf(it) } ?: arrayListOf())

        // A saved flag takes priority; otherwise the flag is true when the first licenseable is
        // already in the cart, for example when "a" is first and the cart holds "a". A null result
        // compares false.
        addedToCart = (savedInstanceState?.getBoolean("ADD_TO_CART")
            ?: licenseables.firstOrNull()?.let { first -> cart.any { it.licenseId == first.licenseId } }) == true

        // Merge what is already in the cart, without duplicate licenses
        licenseables = (licenseables.asSequence() + cart.asSequence())
            .distinctBy(Licenseable::licenseId)
            .toMutableList()

        // distinctBy keeps the first occurrence, so entries from the intent win over cart copies
        // with the same licenseId.
        this.focusedItem = focusedItem ?: licenseables.firstOrNull()

        onCreatePayment(savedInstanceState)

        setUpPayment(savedInstanceState, this)

        // The scrim listener set after this call records collapse state for homeIndicatorColor,
        // then re-tints the back arrow and rebuilds the menu.
        super.onCreate(savedInstanceState)

        (collapsingToolbar as? CollapsingToolbarLayoutWithScrimListener)?.scrimListener = {
            collapsed = it

            setLightStatusBar(!it)

            supportActionBar?.setHomeAsUpIndicator(
                setTint(drawable(R.drawable.ic_arrow_back_24dp), homeIndicatorColor())
            )

            invalidateOptionsMenu()
        }

        setTitle(R.string.confirm_and_pay)
    }

    override fun onEventMainThread(event: Event) {
        // Picks LicensePayment's implementation explicitly, as Kotlin requires when more than one
        // supertype provides this method.
        super<LicensePayment>.onEventMainThread(event)
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.add_to_cart -> {
                // The flag makes finish copy this list into the cart.
                addedToCart = true
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        super.onRestoreState(savedInstanceState)

        onRecyclerRestored()

        restorePaymentState(savedInstanceState)

        // A restored screen with nothing to license closes at once.
        if (licenseables.isEmpty())
            finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        savePaymentState(outState)

        // onCreate reads this back ahead of looking at the cart.
        outState.putBoolean("ADD_TO_CART", addedToCart)
    }

    override fun finish() {
        if (addedToCart) {
            // Replaces the whole cart with this list, which already holds the prior cart entries
            // merged in onCreate.
            cart.clear()
            cart.addAll(licenseables)
        }

        super.finish()
    }

    /**
     * The cart lives in the companion, so all instances share it within the process and it
     * outlives any one screen.
     */
    companion object {
        // Licenseables kept in the cart between screens
        val cart = arrayListOf<Licenseable>()
    }
}

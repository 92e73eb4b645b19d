package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import com.dorderio.app.model.PaymentMethod
import common.defaultPrefs
import common.getStringOrNull
import logging.Logger2
import java.util.WeakHashMap

// What the screens that sell a plan ([SubscriptionIab]) keep about themselves while they are
// open, and what they ask of the device: whether it is online, in which country, with which
// currency the prices are shown, and whether the user already holds the plan (the server
// decides that: a purchase only ends in a plan once the user's roles say so).

/** The state of one plan screen, kept while the screen lives. */
private class SubscriptionScreenState {
    var online = true
    var subscribed = false
    var unlocked = false
    var currencyCode = "USD"
    var retainedOrderId: String? = null
}

private val screenStates = WeakHashMap<SubscriptionIab, SubscriptionScreenState>()

private fun SubscriptionIab.state(): SubscriptionScreenState =
    synchronized(screenStates) { screenStates.getOrPut(this) { SubscriptionScreenState() } }

/** The default-preferences key of a country the tester set in place of the user's (debug builds). */
const val COUNTRY_OVERRIDE_KEY = "prefsKeyCountryOverride"

/** The name the screen's log lines start with. */
val SubscriptionIab.logTag: String
    get() = tagName

/** Order ids of the user's subscriptions that were cancelled but still run; see [SubscriptionIab.cancelledOrderIds]. */
val SubscriptionIab.cancelledSubscriptions: Set<String>
    get() = cancelledOrderIds

/** Order ids of the user's subscriptions on hold; see [SubscriptionIab.accountHoldOrderIds]. */
val SubscriptionIab.accountHolds: Set<String>
    get() = accountHoldOrderIds

/** Notes whether the server could be reached; back online, the plans are loaded again. */
fun SubscriptionIab.setOnline(online: Boolean) {
    val state = state()
    val cameBack = online && !state.online
    state.online = online
    if (cameBack)
        refresh(null)
}

/** Notes whether the user holds a plan of the app, as their roles last said. */
fun SubscriptionIab.setSubscriptionState(subscribed: Boolean) {
    state().subscribed = subscribed
}

/** Whether the user held a plan of the app when the screen last looked ([setSubscriptionState]). */
val SubscriptionIab.subscriptionState: Boolean
    get() = state().subscribed

/**
 * Whether this screen is the offer that keeps a subscriber who cancelled (see
 * [SubscriptionIab.isOffer]).
 */
fun SubscriptionIab.isRetainingSubscriber(): Boolean = isOffer() && cancelledOrderIds.isNotEmpty()

/** The cancelled subscription the offer kept, once the user took it; null before. */
var SubscriptionIab.retainingSubscriber: String?
    get() = state().retainedOrderId
    set(value) {
        state().retainedOrderId = value
    }

/**
 * The user holds what the screen sells (the server granted it): the screens are told and this one
 * closes. Nothing happens when [unlocked] is false.
 */
fun SubscriptionIab.setUnlocked(unlocked: Boolean) {
    val state = state()
    if (!unlocked || state.unlocked)
        return
    state.unlocked = true
    dismissProgressAndUnlockOrientation()
    notifyProUnlocked(activity)
    ignoreFinishAndStop()
    activity?.finish()
}

/** Shows the screen's progress indicator while the plan is checked. */
fun Activity?.setProgressVisible() {
    (this as? Iab)?.updateProgress(true)
}

/** True when the device has no connection to the internet now; see [isOnline]. */
fun isOffline(context: Context?): Boolean = !isOnline(context)

/** Tells the user the server can't be reached. */
fun SubscriptionIab.showNoConnection() = showConnectionError(activity)

/** The country a tester set in place of the user's ([COUNTRY_OVERRIDE_KEY]), in debug builds only. */
fun countryCodeOverride(): String? =
    if (isDebugBuild) defaultPrefs().getStringOrNull(COUNTRY_OVERRIDE_KEY) else null

/**
 * The country the device is in, by its mobile network or SIM card (ISO code, upper case), which
 * the privacy rules that apply to the user depend on; null when the device can't tell.
 */
fun Context.getGdprCountry(): String? = Logger2.networkCountry(this)

/** Shows the screen's prices in the currency [currencyCode] (an ISO code). */
fun SubscriptionIab.setCurrencyCode(currencyCode: String) {
    state().currencyCode = currencyCode
}

/** Finds the currency of the user's country and shows the prices in it; see [findCurrencyCode]. */
internal suspend fun SubscriptionIab.loadCountryCurrency() = findCurrencyCode()

/** Loads the plans and the user's subscriptions again; see [SubscriptionIab.refresh]. */
fun SubscriptionIab.reload() = refresh(null)

/** Pays with [paymentMethod] from now on; see [Iab.changePaymentMethod]. */
fun SubscriptionIab.applyPaymentMethod(paymentMethod: PaymentMethod) = changePaymentMethod(paymentMethod)

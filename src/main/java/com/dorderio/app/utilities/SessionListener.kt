/*
 * Handles app-level lifecycle events: it starts and ends analytics sessions, checks Play billing
 * purchases against order ids stored on the device, and decides when to show a limited offer.
 * onAppForeground is the main entry point. It rotates the session id, then does one of three
 * things: restores a pending account-hold product, opens a BillingHelper and queries inventory, or
 * checks the company subscription. After that it refreshes the PDF import status, credit, push
 * registration and contacts. Inventory results pass from checkInventory into checkAccountHold,
 * which validates purchases and disposes the BillingHelper once every validation callback has
 * finished. Order ids persist across launches as string sets in user prefs and default prefs.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import c0.ActivityCounter
import common.ScreenId as CacheKey
import common.defaultPrefs
import common.getBoolean as readBoolean
import common.getInt as readInt
import common.getLong as readLong
import common.getStringSet as readStringSet
import common.remove
import common.put as writeString
import common.put as writeStringSet
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.cacheEntry as lastUpdated
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.Config
import com.dorderio.core.util.containsValue
import com.dorderio.core.util.deserialize as parseJson
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.internals.AnkoInternals
import support.ActivityEvent as Payload
import com.dorderio.app.utilities.hasPurchaseState
import billing.isOk as isSuccess
import logging.logDebug
import logging.logException as logThrowable
import logging.logException as reportException
import com.dorderio.app.model.PdfImportStatus
import analytics.Analytics
import w.Attribution
import w.IabProducts
import w.PurchaseUpdateListener
import w.SessionTracker
import java.util.UUID
import com.dorderio.app.utilities.isLoggedIn as isSignedIn
import com.dorderio.app.utilities.isGuestMode as isGuest
import com.dorderio.app.utilities.currentCompanyId as companyId
import com.dorderio.app.utilities.isCustomCompany as isCompanyUser
import analytics.Analytics.trackEvent

/**
 * Holds no fields of its own, so every piece of state it relies on lives in shared preferences or
 * in SessionTracker, Cache and LimitedOffer.
 */
class SessionListener : Config.ActivityEventListener {

    /**
     * Receives the first activity shown when the app comes forward; only when fromBackground is
     * true does a new analytics session start.
     */
    override fun onAppForeground(firstActivity: Activity, fromBackground: Boolean) {
        FirestarterK.refreshClient()

        // Computed once, before any callbacks run. Billing is checked only for signed-in users who
        // are not company users, and only when the first screen is not the downgrade, landing or
        // Iab screen and skipsBillingCheck does not exclude it.
        val updateRolesAndInventory = isSignedIn() && !isCompanyUser() && firstActivity !is DowngradeActivity &&
                firstActivity !is LandingActivity && firstActivity !is Iab && !skipsBillingCheck(firstActivity)

        if (fromBackground) {
            synchronized(SessionTracker) {
                // A start time of zero means no session is open, so the previous session is ended
                // only if one was started.
                if (SessionTracker.startTime() > 0L)
                    SessionTracker.endSession(firstActivity, false)

                val now = System.currentTimeMillis()
                // Signed-in users get an id made of their user id and the start time; for example,
                // user id 42 with now at 5000 gives 42-5000. Everyone else gets a random UUID, so
                // their sessions stay distinct.
                val sessionId = if (isSignedIn()) "${userId()}-$now" else UUID.randomUUID().toString()

                synchronized(SessionTracker) {
                    if (sessionId.isNotEmpty()) defaultPrefs().writeString("prefsKeySessionId", sessionId)
                    else defaultPrefs().remove("prefsKeySessionId")
                }

                // The start time is stored here, and the check above reads it on the next return
                // from background to decide whether a session needs ending.
                SessionTracker.setStartTime(now)
                Attribution.onSessionStart(firstActivity)
                trackEvent("_session.start")
            }

            // A failure to log app_open is reported as an exception, but it never stops the rest
            // of the foreground handling.
            if (!Analytics.isDisabled()) {
                try {
                    Analytics.firebase?.logEvent("app_open", null)
                } catch (ex: Throwable) {
                    reportException(Exception("Could not log app open", ex))
                }
            }
        }

        // Everything below needs a signed-in user or guest mode; other users stop after the
        // session bookkeeping.
        if (!isSignedIn() && !isGuest())
            return

        // A pending account-hold product takes priority over the inventory check. The pref is
        // cleared only when restorePendingProduct returns non-null, so a restore that returns null
        // is tried again on the next foreground or activity open.
        val pendingAccountHoldProduct = getPendingAccountHoldProduct()
        if (pendingAccountHoldProduct != null) {
            if (restorePendingProduct(firstActivity, pendingAccountHoldProduct) != null)
                getUserPrefs().remove("prefsKeyPendingAccountHoldProduct")
        } else if (updateRolesAndInventory) {
            try {
                logDebug("IAB checking subscription payments from activity ${firstActivity.javaClass.simpleName}")
                val iab = BillingHelper()
                // Connecting and querying are asynchronous. Each failure path disposes iab; on
                // success, responsibility for disposing iab passes to checkInventory.
                iab.connect(firstActivity, PurchaseUpdateListener) { result ->
                    if (!isSuccess(result)) {
                        iab.dispose()
                        if (updateRolesAndInventory)
                            // If billing cannot connect, roles are still updated, just without
                            // inventory data.
                            firstActivity.updateRoles()
                    } else iab.queryInventory(forceRefresh = false) { error, productDetails, purchases ->
                        if (error != null) {
                            if (updateRolesAndInventory)
                                firstActivity.updateRoles()
                            iab.dispose()
                        } else if (isSignedIn())
                            checkInventory(iab, firstActivity, productDetails, purchases)
                        else iab.dispose()
                    }
                }
            } catch (ex: Throwable) {
                logThrowable(6, ex)
            }
        } else if (isCompanyUser()) {
            // Company users skip Play billing entirely and have their company's subscription
            // checked instead.
            checkCompanySubscription(firstActivity, companyId(), null)
        }

        // Captured once so the steps below all see the same sign-in state.
        val signedIn = isSignedIn()

        if (isPdfImportEnabled()) {
            val userPrefs = getUserPrefs()
            val pdfImportStatus = try {
                // An empty JSON object counts as no stored status. A parse failure is logged and
                // also treated as no status, so checkPdfImport is told no import is in progress.
                userPrefs.getString("prefsKeyPdfImportStatus", null)?.takeIf { it != "{}" }
                    ?.parseJson(object : TypeToken<PdfImportStatus>() {})
            } catch (ex: Throwable) {
                logThrowable(6, ex)
                null
            }

            checkPdfImport(firstActivity, pdfImportStatus != null && pdfImportStatus.isInProgress(), null)
        }

        // Company users and limited users do not get their user details or credit refreshed.
        if (signedIn && !isCompanyUser() && !isLimitedUser()) {
            refreshUserDetails(firstActivity, null)
            fetchCredit(firstActivity, null)
        }

        if (signedIn)
            Event("cmdRegisterPushSubscription").send(0L)

        LimitedOffer.load()

        // The limited offer is never shown over the editor screen when the app returns.
        if (firstActivity !is EditorActivity)
            firstActivity.showLimitedOffer()

        // Contacts are loaded only while Cache.contactEmails is still null, and that field is set
        // only when the load returns a non-null set, so a failed load is attempted again on a
        // later foreground.
        if (signedIn && Cache.contactEmails == null && hasContactsPermission()) {
            loadContactEmails(firstActivity, false, arrayOf()) { emailsFromContacts: Set<String>? ->
                if (emailsFromContacts != null) {
                    val emails = emailsFromContacts.toMutableList()
                    Cache.contactEmails = emails
                    // The list is sorted in place after it is stored, and Cache refers to the same
                    // list object, so Cache ends up holding the sorted emails.
                    emails.sortBy { it }

                    // Records the current time on the schedule screen's cache entry whenever new
                    // contact emails have been stored.
                    lastUpdated(CacheKey.of(Screen.SCHEDULE)).update(System.currentTimeMillis())
                }
            }
        }
    }

    /**
     * The activity may be null here. The offer is shown on background only after the delay,
     * outside the editor, and when the repeat-count pref reads 0.
     */
    override fun onAppBackground(activity: Activity?, context: Context, afterDelay: Boolean) {
        SessionTracker.endSession(context, true)

        // Both events are sent with 0L, the same value used for the push registration event on
        // foreground.
        Event("cmdCancelPushRegistration").send(0L)
        Event("cmdSessionEnd").send(0L)

        if (afterDelay && activity !is EditorActivity && getUserPrefs().readInt("prefsKeyLimitedOfferRepeat") == 0)
            activity.showLimitedOffer()
    }

    /**
     * Runs on every activity open. A pending account-hold product is retried here too, but only
     * when an activity is available to pass along.
     */
    override fun onActivityOpened(name: String, activity: Activity?) {
        val pendingAccountHoldProduct = getPendingAccountHoldProduct()
        if (pendingAccountHoldProduct != null) {
            if (activity != null) {
                if (restorePendingProduct(activity, pendingAccountHoldProduct) != null)
                    getUserPrefs().remove("prefsKeyPendingAccountHoldProduct")
            }
        } else {
            // If the remote config or its pricing object is missing, nothing happens.
            Dorderio.getConfig()?.optJSONObject("pricing")?.let { config ->
                val triggers = config.optJSONArray("limited_offer_triggers_android")

                // A trigger matches either the bare name or, when the name differs from the
                // activity class name, the form Class#name. For example, the name share inside
                // com.x.MainActivity matches a trigger com.x.MainActivity#share.
                if (triggers != null && (
                    triggers.containsValue(name) ||
                    (activity != null && name != activity.javaClass.name && triggers.containsValue(activity.javaClass.name + "#" + name))
                ))
                    activity.showLimitedOffer()
            }
        }
    }

    override fun onActivityEvent(payload: Payload?, activity: Activity?) {
        // An offer event is shown only while ActivityCounter reports at least one activity.
        if (payload is LimitedOffer && ActivityCounter.count > 0)
            activity.showLimitedOffer(payload)
    }

    /**
     * Finds the first purchase that no longer auto-renews and is not yet recorded as cancelled,
     * validates it, and records the outcome according to the status. It then hands over to
     * checkAccountHold while the activity is alive and the user is still signed in. When no such
     * purchase exists, it goes straight to checkAccountHold.
     */
    private fun checkInventory(
        iab: BillingHelper,
        activity: Activity,
        productDetails: List<SkuDetails>,
        purchases: List<Purchase>
    ) {
        // The flavor is needed to normalize Play SKUs before comparing them with tracked SKUs and
        // with the product details.
        activity.fetchFlavor { flavor: String? ->
            if (flavor != null) {
                try {
                    // The whole check is skipped when the activity has been destroyed or no
                    // activity is counted.
                    if (!activity.isDestroyed && ActivityCounter.count != 0) {
                        val trackedProducts = IabProducts.trackedSkus()
                        // A purchase counts as a subscription when at least one of its SKUs, after
                        // normalization with the flavor, is a tracked product.
                        val subscriptions = purchases.filter { purchase ->
                            purchase.skus.any { sku -> normalizeSku(sku, flavor) in trackedProducts }
                        }

                        val userPrefs = getUserPrefs()
                        val accountHoldOrderIds = userPrefs.readStringSet("prefsKeyAccountHoldOrderIds").toMutableSet()
                        val cancelledOrderIds = userPrefs.readStringSet("prefsKeyCancelledOrderIds").toMutableSet()

                        // Tracked subscriptions qualify, and so does any purchase with no SKU
                        // containing .lifetime. and none starting with credits, which is what the
                        // substringBefore call yields.
                        val cancelledPurchase = purchases.firstOrNull { purchase ->
                            !purchase.isAutoRenewing && purchase.orderId !in cancelledOrderIds && (purchase in subscriptions ||
                                    purchase.skus.none { ".lifetime." in it || it.startsWith("credits.1.1".substringBefore('.')) })
                        }

                        if (cancelledPurchase != null) {
                            val details = productDetails.firstOrNull { details ->
                                cancelledPurchase.skus.any { sku -> normalizeSku(sku, flavor) == details.sku }
                            }
                            // Applies the same rule as the search above, so a purchase that is
                            // neither lifetime nor a credit pack is validated as a subscription.
                            val isSubscription = cancelledPurchase in subscriptions ||
                                    cancelledPurchase.skus.none { ".lifetime." in it || it.startsWith("credits.1.1".substringBefore('.')) }

                            validatePurchase(cancelledPurchase, activity, details, isSubscription) { response ->
                                if (!activity.isDestroyed && ActivityCounter.count > 0 && isSignedIn()) {
                                    val status = response.status
                                    // Statuses below 300, and 402, are both treated as a confirmed
                                    // cancellation: the order moves from the account-hold set to
                                    // the cancelled set, and both sets are saved.
                                    if (status < 300 || status == 402) {
                                        Analytics.logEvent("Premium cancelled on Play Store", mapOf("possible_account_hold" to "n"))
                                        cancelledOrderIds.add(cancelledPurchase.orderId)
                                        accountHoldOrderIds.remove(cancelledPurchase.orderId)
                                        userPrefs.writeStringSet("prefsKeyCancelledOrderIds", cancelledOrderIds)
                                        userPrefs.writeStringSet("prefsKeyAccountHoldOrderIds", accountHoldOrderIds)

                                        if (cancelledOrderIds.isEmpty() && !userPrefs.readBoolean("prefsKeyCancelledInApp")) {
                                            resetSupport()
                                            AnkoInternals.internalStartActivity(activity, DowngradeActivity::class.java, arrayOf("argFromInApp" to false))
                                            return@validatePurchase
                                        }
                                    } else if (status == 409) {
                                        // A 409 adds the order to the foreign order ids kept in
                                        // user prefs.
                                        userPrefs.writeStringSet(
                                            "prefsKeyForeignOrderIds",
                                            userPrefs.readStringSet("prefsKeyForeignOrderIds") + cancelledPurchase.orderId
                                        )
                                    } else if (status == 400) {
                                        // A 400 adds the order to the invalid order ids, which are
                                        // kept in default prefs rather than user prefs.
                                        defaultPrefs().writeStringSet(
                                            "prefsKeyInvalidOrderIds",
                                            defaultPrefs().readStringSet("prefsKeyInvalidOrderIds") + cancelledPurchase.orderId
                                        )
                                    } else {
                                        reportException(Exception("processGooglePayment failed for ${cancelledPurchase.orderId}, status: ${response.status}"))
                                    }

                                    // The hand-over runs after the 409, 400 and other statuses as
                                    // well, so checkAccountHold always receives the updated sets.
                                    checkAccountHold(
                                        iab, productDetails, purchases, subscriptions, accountHoldOrderIds,
                                        cancelledOrderIds, userPrefs, activity
                                    )
                                } else iab.dispose()
                            }
                        } else checkAccountHold(
                            iab, productDetails, purchases, subscriptions, accountHoldOrderIds, cancelledOrderIds,
                            userPrefs, activity
                        )
                    }
                } catch (ex: Throwable) {
                    logThrowable(6, ex)
                }
            }
        }
    }

    /**
     * Returns the caught Throwable, or null when no exception escapes. It considers two cases in
     * order. First, a purchased order still in the account-hold set is revalidated and the user is
     * welcomed back. Otherwise, if the stored expiration is in the past, the first known order id
     * missing from Play's purchases is recorded as cancelled. When neither case sets
     * cancelledOrOnHold, outstanding purchases are validated and then acknowledged or consumed.
     */
    fun checkAccountHold(
        iab: BillingHelper,
        productDetails: List<SkuDetails>,
        purchases: List<Purchase>,
        subscriptions: List<Purchase>,
        accountHoldOrderIds: Set<String>,
        cancelledOrderIds: Set<String>,
        userPrefs: SharedPreferences,
        activity: Activity
    ): Throwable? {
        return try {
            // Combines every order id recorded on the device, drawn from both preference files,
            // including foreign and invalid ones.
            val premiumPurchaseOrderIdsNeedingGodCheck = userPrefs.readStringSet("prefsKeyOrderIds") + accountHoldOrderIds +
                    cancelledOrderIds + userPrefs.readStringSet("prefsKeyForeignOrderIds") +
                    defaultPrefs().readStringSet("prefsKeyInvalidOrderIds")
            var cancelledOrOnHold = false

            // Purchase state 1 is required here and in the validation pass below; the order must
            // also still be in the account-hold set.
            val restoredPurchase = purchases.firstOrNull { purchase ->
                purchase.orderId in accountHoldOrderIds && hasPurchaseState(1, purchase)
            }

            // Used as a time in milliseconds: the branch below compares it with
            // System.currentTimeMillis(), and a value of 0 or less skips that branch.
            val premiumPurchaseOrderIdsLocally = userPrefs.readLong("prefsKeySubscriptionExpiration")
            when {
                restoredPurchase != null -> {
                    val details = productDetails.firstOrNull { details -> restoredPurchase.skus.any { it == details.sku } }
                    // iab is disposed as soon as this validation answers, whatever the status.
                    validatePurchase(restoredPurchase, activity, details, true) { response ->
                        iab.dispose()
                        if (response.status < 300) {
                            showPlanWelcome(activity, {
                                if (restoredPurchase.skus.any { ".pro." in it }) proPlanName() else planName()
                            }, null) {
                                Analytics.logAction("Account hold restored")
                            }
                        } else if (response.status == 400) {
                            defaultPrefs().writeStringSet(
                                "prefsKeyInvalidOrderIds",
                                defaultPrefs().readStringSet("prefsKeyInvalidOrderIds") + restoredPurchase.orderId
                            )
                        }
                    }

                    // Set right away, before validation finishes, so the general validation pass
                    // below does not run alongside this restore.
                    cancelledOrOnHold = true
                }

                // For example, an expiration of 1000 with the clock at 2000 enters this branch; a
                // stored 0 or a future time does not.
                0L < premiumPurchaseOrderIdsLocally && premiumPurchaseOrderIdsLocally < System.currentTimeMillis() -> {
                    // Only the first missing order id is handled per call.
                    val premiumPurchaseOrderIdsLocallyMissingInPlayStore =
                        premiumPurchaseOrderIdsNeedingGodCheck.firstOrNull { orderId ->
                            purchases.none { purchase -> purchase.orderId == orderId }
                        }

                    if (premiumPurchaseOrderIdsLocallyMissingInPlayStore != null) {
                        iab.dispose()

                        Analytics.logEvent(
                            "Premium cancelled on Play Store",
                            mapOf("possible_account_hold" to "y")
                        )

                        userPrefs.writeStringSet(
                            "prefsKeyCancelledOrderIds",
                            cancelledOrderIds.plus(premiumPurchaseOrderIdsLocallyMissingInPlayStore)
                        )
                        userPrefs.writeStringSet(
                            "prefsKeyAccountHoldOrderIds",
                            accountHoldOrderIds.minus(premiumPurchaseOrderIdsLocallyMissingInPlayStore)
                        )

                        // When the user cancelled in-app, the downgrade screen is not opened and
                        // cancelledOrOnHold stays false, so the validation pass below still runs.
                        if (!userPrefs.readBoolean("prefsKeyCancelledInApp")) {
                            AnkoInternals.internalStartActivity(activity, DowngradeActivity::class.java, arrayOf("argFromInApp" to false))
                            cancelledOrOnHold = true
                        }
                    }
                }
            }

            if (!cancelledOrOnHold) {
                // Selects purchased items that are either not tracked subscriptions or not yet
                // acknowledged. The sequence is lazy, so count and forEach each run the filter
                // again.
                val purchasesToValidate = purchases.asSequence().filter { purchase ->
                    hasPurchaseState(1, purchase) && (purchase !in subscriptions || !purchase.isAcknowledged)
                }

                // One more than the purchases to validate, for the call right below
                var waiting = purchasesToValidate.count() + 1

                // Every finished validation path calls this exactly once. With 2 purchases,
                // waiting starts at 3, the immediate call below brings it to 2, and the two
                // callbacks bring it to 0, which disposes iab. With no purchases, the immediate
                // call disposes iab at once.
                fun disposeIfDone() {
                    synchronized(waiting) {
                        if (--waiting == 0)
                            iab.dispose()
                    }
                }

                disposeIfDone()
                purchasesToValidate.forEach { purchase ->
                    val isSubscription = purchase in subscriptions ||
                            purchase.skus.none { ".lifetime." in it || it.startsWith("credits.1.1".substringBefore('.')) }
                    // Records the credit balance before validation so it can be compared
                    // afterwards; subscriptions use 0 because they take a different path.
                    val originalCredit = if (isSubscription) 0 else defaultPrefs().readInt("prefsKeyCredit")
                    val details = productDetails.firstOrNull { details -> purchase.skus.any { it == details.sku } }

                    validatePurchase(purchase, activity, details, isSubscription) { response ->
                        if (response.status < 300)
                            logDebug("IAB purchase of ${purchase.skus.joinToString()} validation successful from session start")

                        // Subscriptions and lifetime purchases get the welcome screen. Once it is
                        // shown, subscriptions are acknowledged and lifetime items are consumed,
                        // and each of those then counts down.
                        if ((isSubscription || purchase.skus.any { ".lifetime." in it }) && response.status < 300) {
                            showPlanWelcome(activity, {
                                if (purchase.skus.any { ".pro." in it }) proPlanName() else planName()
                            }, null) {
                                if (isSubscription) iab.acknowledge(purchase) { disposeIfDone() }
                                else iab.consume(purchase) { disposeIfDone() }
                            }
                            return@validatePurchase
                        }

                        val status = response.status
                        if (status < 300) {
                            // A credit pack counts as delivered only if the fetched credit is
                            // higher than before. For example, 10 before and 15 after consumes the
                            // purchase and opens the reward screen, while 10 and 10 leaves it
                            // unconsumed.
                            fetchCredit(activity) { credit: Int? ->
                                if (credit != null && credit > originalCredit) {
                                    iab.consume(purchase) { disposeIfDone() }
                                    AnkoInternals.internalStartActivity(activity, CreditRewardActivity::class.java, arrayOf())
                                } else {
                                    if (credit != null)
                                        reportException(Exception("No credit gained after buying credit pack, purchase was not consumed and will be auto refunded, WAS $originalCredit, IS $credit"))
                                    disposeIfDone()
                                }
                            }
                        } else if (status == 400) {
                            defaultPrefs().writeStringSet(
                                "prefsKeyInvalidOrderIds",
                                defaultPrefs().readStringSet("prefsKeyInvalidOrderIds") + purchase.orderId
                            )
                            disposeIfDone()
                        } else if (!isSubscription && status == 409) {
                            iab.consume(purchase) { disposeIfDone() }
                        } else {
                            disposeIfDone()
                        }
                    }
                }
            }

            // Null tells callers that no exception escaped.
            null
        } catch (t: Throwable) {
            logThrowable(6, t)
            t
        }
    }

    /**
     * Returns null for signed-out users even when a product id is stored, so both callers skip the
     * restore for them.
     */
    fun getPendingAccountHoldProduct(): String? =
        if (isSignedIn()) getUserPrefs().getString("prefsKeyPendingAccountHoldProduct", null) else null
}

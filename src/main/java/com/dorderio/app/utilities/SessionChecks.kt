package com.dorderio.app.utilities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import api.AnyApiResponse
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PdfImportStatus
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.scopeOf
import com.dorderio.app.BuildConfig
import com.dorderio.flyers.R
import common.defaultPrefs
import common.put
import config.ConfigLoader
import kotlinx.coroutines.CancellationException
import logging.logDebug
import logging.logException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import resources.appContext

// What the app checks when a session starts (SessionListener): the user's roles and credit, the
// state of their subscriptions at the store (a cancellation, an account on hold), a PDF import
// under way, a limited offer to show. Every plan comes from the server: the store's purchases are
// only ever sent to it to validate.

/** The default-preferences key of the limited offers the remote configuration names. */
private const val LIMITED_OFFERS_KEY = "limitedOfferRepeatIntervals"

/** The intent extra of a screen that mustn't check the store's purchases when it opens a session. */
const val ARG_SKIP_BILLING_CHECK = "argSkipBillingCheck"

/**
 * Whether [activity], opening a session, must not check the user's subscriptions at the store: a
 * purchase screen does it itself, and a screen opened with [ARG_SKIP_BILLING_CHECK] asks not to.
 */
fun skipsBillingCheck(activity: Activity): Boolean =
    activity is Iab || activity.intent?.getBooleanExtra(ARG_SKIP_BILLING_CHECK, false) == true

/**
 * Offers the user whose subscription [product] is on hold (a renewal couldn't be charged) to renew
 * it: the plan screen opens limited to that product. The product, when the screen was opened;
 * null when it couldn't be.
 */
fun restorePendingProduct(activity: Activity, product: String): String? = try {
    activity.startActivity(
        Intent(activity, UpgradeActivity::class.java)
            .putExtra(SubscriptionIab.ARG_PRODUCT_IDS, arrayOf(product))
            .putExtra(SubscriptionIab.ARG_REASON, "Account hold")
    )
    product
} catch (e: Exception) {
    logException(e)
    null
}

/** Reads the user's roles (their plans) again from the server; see [updateUserRoles]. */
fun Activity.updateRoles() = updateUserRoles { }

/**
 * Reads the companies of the user again, and with them the plan of the company [companyId] they
 * work in; [callback] hears whether they could be read.
 */
fun checkCompanySubscription(context: Context, companyId: Long, callback: ((Boolean) -> Unit)?) {
    context.fetchCompanies { success, _, companies ->
        if (success && companies?.none { it.id == companyId } == true)
            logDebug("Company $companyId is no longer among the user's companies")
        callback?.invoke(success)
    }
}

/** Whether this build offers importing PDFs: the PDF app, or any app for a user with pro. */
fun isPdfImportEnabled(): Boolean = isPdfFlavor || hasProAccess

/**
 * When a PDF import is under way ([inProgress]), asks the server for the user's notifications,
 * which tell what became of it ([CheckNotificationsResult]); [callback] hears whether the stored
 * import status is still current.
 */
fun checkPdfImport(context: Context, inProgress: Boolean, callback: ((Boolean) -> Unit)?) {
    if (!inProgress) {
        callback?.invoke(true)
        return
    }
    val check = CheckNotificationsResult(CheckNotificationsContext(context, callback))
    FirestarterK<Any>(context, "business/users/me/notifications", null, ConfigLoader.apiUrl()) { response -> check(response) }
}

/** Whether the job hasn't finished yet: it runs, and nobody cancelled it. */
fun PdfImportStatus.isInProgress(): Boolean = progress < 100 && !cancelled

/** Reads the user's details again from the server; see [fetchUserDetails]. */
fun Context.refreshUserDetails(
    onFailure: ((AnyApiResponse) -> Unit)? = null,
    onSuccess: ((AnyApiResponse, UserDetailsMap?) -> Unit)? = null
) = fetchUserDetails(forceRefresh = true, onError = onFailure, onSuccess = onSuccess?.let { UserDetailsReceiver(it) })

/** Reads the user's details again from [context]; see [Context.refreshUserDetails]. */
fun refreshUserDetails(context: Context, onSuccess: ((AnyApiResponse, UserDetailsMap?) -> Unit)?) =
    context.refreshUserDetails(onSuccess = onSuccess)

/**
 * Keeps the limited offers the remote configuration names (`pricing.limited_offer_repeat_intervals`)
 * and arms the next one ([LimitedOffer.showIfAvailable]).
 */
fun LimitedOffer.Companion.load() {
    Dorderio.getConfig()?.optJSONObject("pricing")?.optJSONArray("limited_offer_repeat_intervals")?.let { offers ->
        defaultPrefs().put(LIMITED_OFFERS_KEY, offers.toString())
    }
    showIfAvailable()
}

/**
 * Shows [offer] (the limited offer running for the user, by default) on this screen when the user
 * may take it; see [LimitedOffer.show]. Whether a screen was opened.
 */
fun Activity?.showLimitedOffer(offer: LimitedOffer? = LimitedOffer.currentOffer): Boolean =
    offer?.show(this, null, 0, null) == true

/** Whether the user let the app read their contacts. */
fun hasContactsPermission(): Boolean =
    ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

/**
 * Reads the e-mail addresses of the user's contacts off the main thread and hands them to
 * [callback] on it, without those in [exclude] (and, unless [includeAll], only contacts the user
 * starred or wrote to); null when they can't be read.
 */
fun loadContactEmails(activity: Activity, includeAll: Boolean, exclude: Array<String>, callback: (Set<String>?) -> Unit) {
    activity.doAsync {
        val emails = try {
            val selection = if (includeAll) null else "${ContactsContract.Contacts.STARRED} = 1 OR ${ContactsContract.Contacts.TIMES_CONTACTED} > 0"
            activity.contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS),
                selection, null, null
            )?.use { cursor ->
                val found = LinkedHashSet<String>()
                while (cursor.moveToNext())
                    cursor.getString(0)?.trim()?.takeIf { it.isValidEmail && it !in exclude }?.let { found += it }
                found
            }
        } catch (e: Exception) {
            logException(e)
            null
        }
        uiThread { callback(emails) }
    }
}

/**
 * The flavour of the app the store sells its products for, once the server confirmed it knows
 * this flavour (its update rules name it, see [IabFlavorResult]); null when it couldn't be asked.
 */
fun Context.fetchFlavor(callback: (String?) -> Unit) {
    val onResult = IabFlavorResult(callback)
    FirestarterK<Any>(this, "config/updates_android.json", null, ConfigLoader.cdnUrl()) { response ->
        val config = response.data as? JSONObject
        onResult(response, config?.optJSONObject(flavorName)?.let { flavor -> flavor.keys().asSequence().associateWith { flavor.opt(it) } })
    }
}

/** The flavour of this build, as the store's products and the server's update rules name it. */
val flavorName: String
    get() = BuildConfig.FLAVOR

/**
 * The store id [sku] without the flavour's part ([flavor], as [trackedProductId] inserts a
 * source): "pro.flyr.monthly.2" in flavour "flyr" is "pro.monthly.2".
 */
fun normalizeSku(sku: String, flavor: String): String =
    if (flavor.isEmpty()) sku else sku.replace(".$flavor.", ".")

/**
 * Has the server validate [purchase], bought outside a purchase screen (found when a session
 * starts), as a subscription or not ([isSubscription]); [callback] gets its answer on the main
 * thread: a status under 300 when it granted the purchase, 599 when it couldn't be asked.
 */
fun validatePurchase(purchase: Purchase, activity: Activity, details: SkuDetails?, isSubscription: Boolean, callback: (AnyApiResponse) -> Unit) {
    val receipt = JSONObject()
        .put("package_name", purchase.packageName)
        .put("product_id", purchase.skus.firstOrNull() ?: details?.sku)
        .put("purchase_token", purchase.purchaseToken)
        .put("order_id", purchase.orderId.ifEmpty { purchase.purchaseToken })
        .put("receipt", purchase.originalJson)
        .put("signature", purchase.signature)
        .put("type", if (isSubscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP)
        .put("price", details?.priceAmountMicros?.let { it / 1e6 })
        .put("currency", details?.priceCurrencyCode)
        .put("extra", "session")
    scopeOf(activity).launchSafely {
        val response: AnyApiResponse = try {
            Dorderio.repository.request(
                "payment/gateway/google/validate", ConfigLoader.apiUrl(),
                receipt.toString().toRequestBody("application/json".toMediaType())
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logException(e)
            api.ApiResponse(null, 599)
        }
        callback(response)
    }
}

/** The user's plan changed: the help centre starts over, so that its tickets go with the new plan. */
fun resetSupport() = appContext.initHelpCenter(true)

/** The name of the pro plan, as the welcome shows it. */
fun proPlanName(): String = appContext.getString(R.string.pro)

/** The name of the app's own plan, as the welcome shows it. */
fun planName(): String = appContext.getString(R.string.premium)

/**
 * Welcomes the user to the plan the server granted ([planName] gives its name), then runs [then]
 * when the welcome is closed; [extra] is shown under the greeting when given.
 */
fun showPlanWelcome(activity: Activity, planName: () -> String, extra: CharSequence?, then: () -> Unit) {
    if (activity.isFinishing) {
        then()
        return
    }
    notifyProUnlocked(activity)
    val message = listOfNotNull(activity.getString(R.string.welcome_s, planName()), extra).joinToString("\n")
    val dialog = com.dorderio.core.util.alert(activity, message) {
        positiveButton(android.R.string.ok) { }
    }?.show()
    if (dialog != null) dialog.setOnDismissListener { then() } else then()
}

/** Whether the store reported [purchase] in [state] (a [Purchase.PurchaseState]). */
fun hasPurchaseState(state: Int, purchase: Purchase): Boolean = purchase.purchaseState == state

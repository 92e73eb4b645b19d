/*
 * Routes an incoming launch to a screen and then closes itself. When a RedirectTarget index is
 * supplied, it dispatches to that target directly. Otherwise it reads the intent's data URI. Any
 * scheme other than the app's three schemes is treated as a website link and matched on path
 * substrings. App-scheme links are first checked against the signed-in account, then matched
 * against upgrade, credit, tab and format paths. Unmatched or failing app-scheme links go to
 * forceUpdateOrOpenElsewhere, which checks for an app update before showOpenElsewhere offers the
 * URL to another handler. Branches that show a dialog return early, so the dialog's dismissal
 * finishes the activity instead of the normal finish() call.
 */
package com.dorderio.app

import analytics.Analytics
import config.AppInfo
import android.content.Intent
import android.os.Build
import android.os.Bundle
import common.put as putString
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.CreditOfferActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.UpgradeOfferActivity
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.checkIfNeedsUpdate
import com.dorderio.app.utilities.hasCompanies
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.isDorderioFlyr
import com.dorderio.app.utilities.isFlyrVideoApp
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isProPlusOrDorderio
import com.dorderio.app.utilities.isWattApp
import com.dorderio.app.utilities.openAppAtPath
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.app.utilities.openStoreListing as openStoreForUpdate
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.setNegativeButton
import com.dorderio.app.utilities.setPositiveButton
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alert as createAlertBuilderWithMessageDefaults
import com.dorderio.core.util.alert as createAlertBuilderWithTitle
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import f0.openUrl as openUri
import logging.logException as caught

/**
 * Shows no screen content of its own. Each handled link either starts another activity or target
 * and finishes, or leaves a dialog on screen that finishes the activity when dismissed.
 */
class RedirectActivity : ToolbarActivity() {
    override val layoutResId: Int
        get() = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-negative index picks a RedirectTarget by ordinal. Any negative value means the
        // launch carries a URI instead. An index at or past the enum size throws
        // ArrayIndexOutOfBoundsException.
        val target = if (index > -1)
            RedirectTarget.values()[index]
        else
            null

        if (target != null) {
            // itemKey and the optional "argAction" extra are passed through to the target. The
            // activity finishes immediately because nothing is shown here.
            target.go(this, itemKey, intent.getStringExtra("argAction"))
            finish()
        } else {
            // Both values are force-unwrapped, so an intent with neither a valid target index nor
            // data crashes here with a NullPointerException.
            val data = intent.data!!
            val url = intent.dataString!!

            // Matching uses substrings of the whole URL, so branch order decides ties. For
            // example, ".../pricing/?upgrade&reason=x" hits the UPGRADE branch before the general
            // "/pricing" branch, and "/create/print" is tested before the format fallback.
            if (intent.scheme != getString(R.string.app_scheme) && intent.scheme != getString(R.string.app_scheme_pdf_or_micro_app) && intent.scheme != getString(R.string.app_scheme_any_app)) {
                // Website links
                when {
                    "/create/templates" in url ->
                        RedirectTarget.TAB.go(this, if (isAppFlavorSet().not() && isFlyrVideoApp().not()) BottomTab.CREATE.name else BottomTab.MORE.name)

                    "/create/print" in url ->
                        if (hasProAccess()) RedirectTarget.CREATE_PRINT.go(this) else openAppAtPath(this, App.DORDERIO, RedirectTarget.CREATE_PRINT.nameLowerCase, false)

                    "/create/social" in url || "/create/web" in url ->
                        if (hasProAccess()) RedirectTarget.CREATE_SOCIAL.go(this) else openAppAtPath(this, App.DORDERIO, RedirectTarget.CREATE_SOCIAL.nameLowerCase, false)

                    "/create/designs" in url ->
                        RedirectTarget.TAB.go(this, BottomTab.values().first { it.isDisplayed() }.name)

                    "/create/brand-assets" in url -> {
                        // Brand asset links open that tab only when it is displayed. Otherwise the
                        // return skips finish() below, so the dialog stays up until it is
                        // dismissed.
                        if (BottomTab.BRAND_ASSETS.isDisplayed()) {
                            RedirectTarget.TAB.go(this, BottomTab.BRAND_ASSETS.name)
                        } else {
                            showOpenElsewhere(url)
                            return
                        }
                    }

                    "/create/marketplace" in url -> {
                        // In the Dorderio app, marketplace links are offered elsewhere. Other
                        // builds land on the IMAGES tab instead.
                        if (isDorderioApp()) {
                            showOpenElsewhere(url)
                            return
                        } else {
                            RedirectTarget.TAB.go(this, BottomTab.IMAGES.name)
                        }
                    }

                    "/pricing/?upgrade" in url ->
                        RedirectTarget.UPGRADE.go(this, data.getQueryParameter("reason") ?: "Unspecified deep link")

                    "/?post_load=login" in url ||
                            "/?post_load=register" in url ||
                            data.path == "/" -> {
                        // Post-login and post-register links, and the bare root path, all reopen
                        // the app through AppReopenActivity in a new task.
                        startActivity(Intent(this, AppReopenActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }

                    "/pricing" in url -> {
                        // This catches pricing URLs that are not the "?upgrade" form matched
                        // earlier.
                        showOpenElsewhere(url)
                        return
                    }

                    else -> {
                        // Format id between ".../create/...format/" and the next slash or query
                        val path = if (Regex(".+create/.+?format/").containsMatchIn(url)) url.replace(Regex(".+create/.+?format/"), "").replace(Regex("(/|/?\\?).*"), "") else ""

                        if (path.isNotEmpty() && path.startsWith('/').not()) {
                            RedirectTarget.FORMAT.go(this, path)
                        } else {
                            showOpenElsewhere(url)
                            return
                        }
                    }
                }

                // This runs only for website branches that routed somewhere. Branches that showed
                // a dialog have already returned.
                finish()
            } else {
                // Links using one of the app's own schemes
                var error: Throwable? = null

                // Any throwable raised while parsing or routing is caught below, logged, and sent
                // to the update/open-elsewhere fallback.
                try {
                    val host = data.host
                    val userId = data.getQueryParameter("user_id") ?: if (host == "app") data.path?.replaceFirst("/", "")?.substringBefore('/', "") else null

                    // A link meant for a different account asks the user to switch accounts
                    // instead of routing.
                    if (userId != null && userId.isNotEmpty() && userId != com.dorderio.app.utilities.userId()) {
                        createAlertBuilderWithMessageDefaults(getString(R.string.please_sign_in_to_s_with_the_same_account, AppInfo.displayName())) {
                            // The label reads sign in when neither logged in nor offline, and log
                            // out otherwise. Both choices run the LOG_OUT target.
                            setPositiveButton(if (!isLoggedIn() && !isOfflineMode()) R.string.sign_in else R.string.log_out) {
                                // Stores a callback that opens this same URL again in whichever
                                // activity receives it, so the link can resume after the account
                                // change.
                                Dorderio.pendingActivityAction = { activity -> activity.openUri(url) }
                                RedirectTarget.LOG_OUT.go(this@RedirectActivity)
                                finish()
                            }
                            setNegativeButton(android.R.string.cancel) {}
                        }.showDialogWithContentDescriptionsDefaults()?.setOnDismissListener {
                            finish()
                        } ?: finish()
                    } else if ("/incentive/" in url) {
                        // The incentive name is the last path segment, upper-cased:
                        // ".../incentive/abc" becomes "/abc", then "abc", then "ABC". A name not
                        // in Incentive, or one with a query still attached, makes valueOf throw,
                        // and the catch below handles it.
                        RedirectTarget.INCENTIVE.go(this, Incentive.valueOf(url.replaceBeforeLast('/', "").substring(1).upperCaseLocaleIndependent()).name)
                        finish()
                    } else {
                        // Discount upgrade links are tested before plain "/upgrade/", which is
                        // tested before "/upgrade"; credits follow the same order. For
                        // ".../upgrade/spring_sale?flow=x", the plain branch cuts at '?' and gives
                        // the reason "Email campaign spring sale", passing the flow through
                        // unchanged.
                        when {
                            "/upgrade/" in url && data.getQueryParameter("flow")?.contains("discount") == true -> {
                                // Accounts that are already Pro Plus or Dorderio get no offer, but
                                // the activity still finishes below.
                                if (isProPlusOrDorderio().not()) {
                                    // The reason is "Email discount campaign " plus everything
                                    // after the last '/', with underscores turned into spaces.
                                    val reason = "Email discount campaign " + url.replaceBeforeLast('/', "").substring(1).replace('_', ' ')

                                    // All three flags are substring checks on the same "flow"
                                    // value. For example, "discount_pro_plus_monthly" gives
                                    // proPlusFlow true, period "monthly" and type "upgrade". The
                                    // scrollable type also requires a Flyr build.
                                    val proPlusFlow = data.getQueryParameter("flow")?.contains("pro_plus") == true
                                    val offerType = if (isDorderioFlyr() && data.getQueryParameter("flow")?.contains("scrollable") == true) "upgradeScrollable" else "upgrade"
                                    val period = if (data.getQueryParameter("flow")?.contains("monthly") == true) "monthly" else "annual"

                                    // The offer is serialized to JSON and passed as the "OFFER"
                                    // extra to whichever offer activity is chosen below.
                                    val offer = LimitedOffer(offerType, period, 0L)

                                    // offerType can only be one of these two strings, so exactly
                                    // one activity starts.
                                    when (offer.type) {
                                        "upgrade" -> startActivity(
                                            Intent(this, UpgradeOfferActivity::class.java)
                                                .putExtra("FROM_REDIRECT", true)
                                                .putExtra("argReason", reason)
                                                .putExtra("PRO_PLUS_FLOW", proPlusFlow)
                                                .putExtra("OFFER", offer.toJsonString())
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                        "upgradeScrollable" -> startActivity(
                                            Intent(this, ScrollableUpgradeOfferActivity::class.java)
                                                .putExtra("FROM_REDIRECT", true)
                                                .putExtra("argReason", reason)
                                                .putExtra("PRO_PLUS_FLOW", proPlusFlow)
                                                .putExtra("OFFER", offer.toJsonString())
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    }
                                }
                            }

                            "/upgrade/" in url ->
                                RedirectTarget.UPGRADE.go(this, "Email campaign " + url.replaceBeforeLast('/', "").substring(1).substringBefore('?').replace('_', ' '), data.getQueryParameter("flow"))

                            "/upgrade" in url ->
                                RedirectTarget.UPGRADE.go(this, data.getQueryParameter("reason") ?: "Unspecified deep link", data.getQueryParameter("flow"))

                            "/credits/" in url && data.getQueryParameter("flow")?.contains("discount") == true -> {
                                // Credit offers start only for accounts without companies. Other
                                // accounts get nothing, but the activity still finishes below.
                                if (hasCompanies().not()) {
                                    startActivity(
                                        Intent(this, CreditOfferActivity::class.java)
                                            .putExtra("FROM_REDIRECT", true)
                                            .putExtra("argReason", "Email discount campaign " + url.replaceBeforeLast('/', "").substring(1)
                                                .replace('_', ' '))
                                            .putExtra("OFFER", LimitedOffer("credits", "", 0L).toJsonString())
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    )
                                }
                            }

                            "/credits/" in url -> {
                                // Uses the last path segment, with underscores as spaces, as the
                                // campaign reason. No query stripping is done here.
                                if (hasCompanies().not() && hasCompanies().not()) {
                                    startActivity(
                                        Intent(this, CreditPacksActivity::class.java)
                                            .putExtra("argReason", "Email campaign " + url.replaceBeforeLast('/', "").substring(1).replace('_', ' '))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    )
                                }
                            }

                            "/credits" in url -> {
                                // The general credits link takes its reason from the "reason"
                                // query parameter or falls back to a fixed label.
                                if (hasCompanies().not()) {
                                    startActivity(
                                        Intent(this, CreditPacksActivity::class.java)
                                            .putExtra("argReason", data.getQueryParameter("reason") ?: "Unspecified deep link")
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    )
                                }
                            }

                            "/downgrade" in url ->
                                RedirectTarget.DOWNGRADE.go(this)

                            "/" + RedirectTarget.CREATE_PRINT.nameLowerCase in url ->
                                RedirectTarget.CREATE_PRINT.go(this)

                            "/" + RedirectTarget.CREATE_SOCIAL.nameLowerCase in url || "/create_web" in url ->
                                RedirectTarget.CREATE_SOCIAL.go(this)

                            "/tab/" in url ->
                                RedirectTarget.TAB.go(this, url.replaceBeforeLast('/', "").substring(1))

                            "/wattpad/create" in url -> {
                                // Only the Watt build handles this link. Other builds open the
                                // Watt app's store page.
                                if (isWattApp()) {
                                    // The "/create?" form logs an analytics event and stores the
                                    // raw query string in prefs under "prefsKeyWattpadParams"
                                    // before the CREATE tab opens.
                                    if ("/create?" in url) {
                                        Analytics.logEvent("Wattpad create")
                                        prefs.putString("prefsKeyWattpadParams", url.substringAfter('?'))
                                    }

                                    RedirectTarget.TAB.go(this, BottomTab.CREATE.name)
                                } else {
                                    openAppInStore(this, App.WATT.packageId())
                                }
                            }

                            "/new_format" in url || "/format" in url ->
                                RedirectTarget.FORMAT.go(this, data.getQueryParameter("format_id"))

                            else -> {
                                // Unknown app-scheme paths may need a newer app version. The
                                // return keeps the activity alive for the dialogs that follow.
                                forceUpdateOrOpenElsewhere(url)
                                return
                            }
                        }

                        // This also runs for branches that deliberately did nothing, such as a
                        // discount for an account that is already Pro Plus.
                        finish()
                    }
                } catch (e: Throwable) {
                    error = e

                    // The error is recorded so the fallback below can run outside the try block.
                    caught(6, e)
                }

                if (error != null)
                    // The fallback is outside the try, so an exception thrown inside it is not
                    // caught here.
                    forceUpdateOrOpenElsewhere(url)
            }
        }
    }

    /**
     * A progress dialog covers the update check. If the user dismisses it first, the activity
     * finishes. Once the check returns, the listener is cleared so the dismissal from
     * dismissDialog() does not finish, and work continues only when dismissDialog() returns true.
     */
    fun forceUpdateOrOpenElsewhere(url: String) {
        showProgressDialogRes(R.string.loading)
        currentDialog?.setOnDismissListener { finish() }

        checkIfNeedsUpdate {
            currentDialog?.setOnDismissListener(null)

            if (dismissDialog()) {
                if (it) {
                    // A true result means an update is needed, so the user is prompted to open the
                    // store listing. If the prompt cannot be shown, the open-elsewhere dialog is
                    // used instead.
                    createAlertBuilderWithTitle(R.string.please_update_to_continue_with_this_action, R.string.you_are_not_using_the_latest_version_of_the_app) {
                        setPositiveButton(R.string.update_now) {
                            this@RedirectActivity.openStoreForUpdate()
                        }
                    }.showDialogWithContentDescriptionsDefaults()?.setOnDismissListener { finish() } ?: showOpenElsewhere(url)
                } else {
                    showOpenElsewhere(url)
                }
            }
        }
    }

    /**
     * Below Android 10, "open elsewhere" first clears this package's preferred-activity defaults
     * and then opens the URL. From Android 10, clearPackagePreferredActivities no longer has any
     * effect, so only an OK button is offered.
     */
    fun showOpenElsewhere(url: String) {
        createAlertBuilderWithTitle(R.string.could_not_load_url, R.string.error) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                setPositiveButton(R.string.open_elsewhere) {
                    packageManager.clearPackagePreferredActivities(packageName)
                    openUri(url)
                }
                setNegativeButton(android.R.string.cancel) {}
            } else {
                setPositiveButton(android.R.string.ok) {}
            }
        }.showDialogWithContentDescriptionsDefaults()?.setOnDismissListener {
            finish()
        } ?: finish()
    }
}

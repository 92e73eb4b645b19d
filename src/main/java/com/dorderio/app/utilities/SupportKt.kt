/*
 * Runs the app's support flows: a throttled update check against a remote JSON config, assembly of
 * device and account data, a feedback form launched through MaoniActivity, and ticket creation
 * with fallbacks. showFeedbackFormAppendingData first runs checkIfNeedsUpdate with a callback, and
 * calls itself again with sentRecently = true only when no update is needed. Its handler's
 * onSendButtonClicked then calls submitFeedback, which posts to inkive/createticket and passes the
 * response to SubmitFeedbackBlock. submitNote and fallbackSubmit are the recovery chain when a
 * ticket or note fails: first a form post to newadmin/bugtracker, then an email. State is shared
 * through default and user preferences: check and alert timestamps, recent timeout markers read
 * back as ticket tags, requested-feature flags and per-order cancellation times.
 */
package com.dorderio.app.utilities

import analytics.Analytics
import config.AppInfo
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.DialogScreen
import com.dorderio.app.ForceUpdateActivity
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.addTextEditedListener
import com.dorderio.core.util.alert as createAlertBuilderWithMessage
import com.dorderio.core.util.alert as createAlertBuilderWithTitle
import com.dorderio.core.util.createSelectorAlertBuilder
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.dialogTag
import common.key
import com.dorderio.core.util.toolbarActivity as getToolbarActivity
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.optStringNull as optStringNullIfEmpty
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.iToast as showContextToast
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptions
import com.dorderio.core.util.iToast as showViewToastRes
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.reflect.TypeToken
import config.ConfigLoader as ServerConfig
import helpers.appPackageName
import common.getBoolean as boolean
import common.defaultPrefs
import helpers.findActivity as getActivityFromContext
import resources.resourceId as getResourceId
import common.getObject as getTyped
import common.getLong as long
import common.put as putBoolean
import common.put as putLong
import helpers.requestFocusOn
import com.dorderio.app.utilities.showKeyboard as showKeyboardFor
import common.getString as string
import common.getStringSet as stringSet
import mail.sendEmail
import okhttp3.FormBody
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.rm3l.maoni.ui.MaoniActivity
import helpers.fromHtml
import com.dorderio.app.utilities.networkType
import utils.consentUncheckedByDefault
import logging.logDebug
import logging.logInfo
import logging.logException as logThrowable
import logging.logVerbose
import utils.onEmailChanged
import logging.logError as reportError
import ui.showError as showEditTextError
import ui.showError as showErrorOnView
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.Support as ZendeskSupport
import com.dorderio.app.utilities.appFlavor
import com.dorderio.app.utilities.appFlavor as baseFlavor
import com.dorderio.app.utilities.hasPdfOrPremiumAccess as hasPdfFeatureAccess
import com.dorderio.app.utilities.hasAnyAppUnlocked as hasAnyUnlockedApp
import com.dorderio.app.utilities.userFirstName as givenName
import zendesk.support.guide.HelpCenterActivity
import zendesk.support.guide.ViewArticleActivity
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale

/**
 * fallbackSubmit skips these keys when it copies joFallbackData into the body of the fallback
 * email. A key listed here never becomes a "key: value" line there, while every other key does.
 */
val reservedKeys = listOf("comment", "subscribed", "roles", "plans_expiration", "push", "editorLog", "rollingLogRecent", "rollingLogOlder", "token", "error", "http_result", "stripe_error", "data", "request_params", "response", "purchase_json", "roles_http_result")

/**
 * Shows a thank-you alert. Its positive button opens the system app-details settings page for this
 * package, and cancel just closes the alert. It is called after a feature request is recorded,
 * both from the feedback form's send handler and from showRequestFeatureDialog.
 */
fun showEmailNotificationsDialog(activity: Activity) =
    activity.createAlertBuilderWithTitle(
        R.string.please_enable_email_notifications_to_be_notified_when_new_features_become_available,
        R.string.thank_you_for_giving_us_feedback
    ) {
        positiveButton(R.string.take_me_to_settings) {
            // Uri.fromParts("package", name, null) builds the "package:<name>" URI, which
            // ACTION_APPLICATION_DETAILS_SETTINGS uses to pick which app's page to open.
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            )
        }
        negativeButton(android.R.string.cancel) {}
    }
    .showDialogWithContentDescriptions()

/**
 * Adds account data to the receiver and returns that same object so calls can be chained. "roles"
 * is always written, joined with " ; " (an empty string when no roles are stored).
 * plans_expiration, one_off_google_orders, google_orders, orders_on_hold and push are written only
 * when their source data exists.
 */
@Throws(JSONException::class)
fun JSONObject.addAccountInfo(): JSONObject {
    put("roles", defaultPrefs().stringSet("prefsKeyRoles").joinToString(" ; "))

    // The stored expirations JSON is preferred. nullIfEmpty turns an empty value into null. A
    // parse failure is reported rather than thrown and falls through to the single-timestamp
    // branch below.
    val jsonStr = userPrefs.string("prefsKeySubscriptionsExpirationJson").nullIfEmpty()
    val json = if (jsonStr != null) {
        try {
            JSONObject(jsonStr)
        } catch (t: Throwable) {
            reportError(t)
            null
        }
    } else {
        null
    }
    if (json != null) {
        put("plans_expiration", json)
    } else {
        // Fallback used when there is no expirations JSON. A stored time of 0 or less counts as no
        // expiration, so no plans_expiration key is written. A positive time is formatted with
        // DateSerialization.dateFormat, and " UTC" is appended.
        val time = userPrefs.long("prefsKeySubscriptionExpiration")
        if (time > 0)
            put("plans_expiration", DateSerialization.dateFormat.format(Date(time)) + " UTC")
    }

    val oneOffGoogleOrders = userPrefs.stringSet("prefsKeyOneOffOrderIds").toMutableList()
    if (oneOffGoogleOrders.isNotEmpty())
        put("one_off_google_orders", oneOffGoogleOrders.joinToString(" ; "))

    // googleOrderIds is copied into a new mutable list so that the list iterator can rewrite
    // entries in place without changing the source collection.
    val googleOrders = googleOrderIds.toMutableList()

    if (googleOrders.isNotEmpty()) {
        val prefs = defaultPrefs()
        val iterator = googleOrders.listIterator()
        while (iterator.hasNext()) {
            val orderId = iterator.next()
            // An order that has a stored cancellation time is rewritten as "id (formatted date
            // UTC)". If reading or formatting that time throws, the error is logged and the plain
            // id is kept. Orders with no stored time stay as bare ids.
            if (prefs.contains("prefsKeyOrderLastCancelledFor_$orderId")) {
                try {
                    iterator.set("$orderId (${DateSerialization.dateFormat.format(Date(prefs.long("prefsKeyOrderLastCancelledFor_$orderId")))} UTC)")
                } catch (t: Throwable) {
                    logThrowable(6, t)
                }
            }
        }
        put("google_orders", googleOrders.joinToString(" ; "))
    }

    val accountHoldOrders = userPrefs.stringSet("prefsKeyAccountHoldOrderIds")
    if (accountHoldOrders.isNotEmpty())
        put("orders_on_hold", accountHoldOrders.joinToString(" ; "))

    // The "push" object is added only when at least one of the two ids exists, and it holds only
    // the ids that are non-null.
    val onesignal = oneSignalId
    val firebase = firebaseToken
    if (onesignal != null || firebase != null) {
        put("push", JSONObject().apply {
            if (onesignal != null) put("onesignal", onesignal)
            if (firebase != null) put("firebase", firebase)
        })
    }

    return this
}

/**
 * Fetches config/updates_android.json and applies the checks in a fixed order: global SDK floor,
 * global device list, global device regex, then the per-app entry's SDK floor, device list and
 * regex, then a per-language force flag, then the force, recommend and inform tiers. The first
 * rule that matches decides the outcome. With a callback, alerts are suppressed and the result is
 * reported as a Boolean. Without one, only the recommend and inform alerts can appear.
 */
fun Activity.checkIfNeedsUpdate(callback: ((Boolean) -> Unit)?) {
    val lastChecked = defaultPrefs().long("keyLastCheckedForUpdate")
    // Whole hours since the last check, using integer division. For example, 90 minutes is
    // 5,400,000 ms, which gives 1 hour, so the check proceeds. 59 minutes gives 0, so a call
    // without a callback returns here. A caller that passes a callback skips this throttle.
    val hoursSinceLastCheck = (System.currentTimeMillis() - lastChecked) / 1000 / 60 / 60

    if (callback == null && hoursSinceLastCheck < 1) // Without a callback, check at most once an hour
        return

    defaultPrefs().putLong("keyLastCheckedForUpdate", System.currentTimeMillis())

    FirestarterK<JSONObject>(
        this, "config/updates_android.json",
        baseUrl = "https://static.example/assets/",
        callback = check@{ s ->
            val data = s.data

            if (data != null) {
                // If the "global" object or its min_sdk is missing, the value is 0, which no SDK
                // level is below, so this rule does not exclude the device.
                val globalMinSdk = data.optJSONObject("global")?.optInt("min_sdk") ?: 0

                // The JSON array is serialized back to text and deserialized into List<String>. A
                // missing array leaves null, which skips the device-list rule below.
                val globalExcludedDevices: List<String>? = data.optJSONObject("global")
                    ?.optJSONArray("excluded_devices")
                    ?.toString()
                    ?.deserialize(object : TypeToken<List<String>>() {})

                // A malformed regex pattern is reported and treated as absent, so one bad config
                // value does not stop the rest of the check.
                val globalExcludedDeviceRegex =
                    try {
                        data.optJSONObject("global")?.optStringNullIfEmpty("excluded_device_regex")?.let { Regex(it) }
                    } catch (t: Throwable) {
                        reportError(t)
                        null
                    }

                // The per-app entry is looked up under "dorderioFlyr" first, then under
                // baseFlavor. If neither exists, the app counts as up to date.
                val update = data.optJSONObject("dorderioFlyr") ?: data.optJSONObject(baseFlavor)

                val sdkVersion = Build.VERSION.SDK_INT

                if (sdkVersion < globalMinSdk) {
                    logInfo("App update check excluded global SDK version: $sdkVersion < $globalMinSdk")
                    callback?.invoke(false)
                } else if (globalExcludedDevices != null && globalExcludedDevices.contains(Build.DEVICE)) {
                    logInfo("App update check excluded global specific device: ${Build.DEVICE}")
                    callback?.invoke(false)
                } else if (globalExcludedDeviceRegex != null && globalExcludedDeviceRegex.matches(Build.DEVICE)) {
                    logInfo("App update check excluded global device range: ${Build.DEVICE} matching $globalExcludedDeviceRegex")
                    callback?.invoke(false)
                } else if (update != null) {
                    // optInt returns 0 for a missing key, so a per-app entry without min_sdk never
                    // excludes by SDK level.
                    val minSdk = update.optInt("min_sdk")

                    val excludedDevices: List<String>? = update.optJSONArray("excluded_devices")
                        ?.toString()
                        ?.deserialize(object : TypeToken<List<String>>() {})

                    val excludedDeviceRegex = try {
                        update.optStringNullIfEmpty("excluded_device_regex")?.let { Regex(it) }
                    } catch (t: Throwable) {
                        reportError(t)
                        null
                    }

                    if (sdkVersion < minSdk) {
                        logInfo("App update check excluded dorderioFlyr SDK version: $sdkVersion < $minSdk")
                        callback?.invoke(false)
                    } else if (excludedDevices != null && excludedDevices.contains(Build.DEVICE)) {
                        logInfo("App update check excluded dorderioFlyr specific device: ${Build.DEVICE}")
                        callback?.invoke(false)
                    } else if (excludedDeviceRegex != null && excludedDeviceRegex.matches(Build.DEVICE)) {
                        logInfo("App update check excluded dorderioFlyr device range: ${Build.DEVICE} matching $excludedDeviceRegex")
                        callback?.invoke(false)
                    } else if (update.optBoolean(userLocale.language)) {
                        logInfo("App forced to update with language: ${userLocale.language}")
                        // CLEAR_TASK together with NEW_TASK makes ForceUpdateActivity replace the
                        // whole task. No callback is invoked on either forced path.
                        startActivity(
                            intentFor<ForceUpdateActivity>()
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } else if (458 < update.optInt("force_before") || update.optString("4.6.3") == "force") {
                        // Reached when force_before is strictly greater than 458, or when the
                        // "4.6.3" key holds "force". For example, force_before 460 forces the
                        // update, while 458 does not.
                        logInfo("App forced to update with version: 4.6.3 (458)")
                        startActivity(
                            intentFor<ForceUpdateActivity>()
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } else if (458 < update.optInt("recommend_before") || update.optString("4.6.3") == "recommend") {
                        // Recommend tier. It uses the same strict comparison as the force tier,
                        // but against recommend_before or a "recommend" value.
                        logInfo("App recommended to update with version: 4.6.3 (458)")

                        val lastAlertTime = defaultPrefs().long("keyLastRecommendedUpdateAlertTime")
                        logVerbose("lastAlertTime: $lastAlertTime")

                        // Whole days since the last recommendation alert, truncated at each
                        // division. 3 days and 23 hours gives diffDays = 3, which does not pass
                        // the "> 3" test below. When no alert was ever stored, the value read is 0
                        // and the difference is large.
                        val diffTime = System.currentTimeMillis() - lastAlertTime
                        val diffSeconds = diffTime / 1000
                        val diffMinutes = diffSeconds / 60
                        val diffHours = diffMinutes / 60
                        val diffDays = diffHours / 24
                        logVerbose("diff in days since last recommended update notif: $diffDays")

                        // With a callback, the alert is skipped and true is reported. Without a
                        // callback but inside the 3-day window, the else branch runs, and the
                        // null-safe invoke does nothing.
                        if (diffDays > 3 && callback == null) {
                            if (
                                createAlertBuilderWithMessage(
                                    string(R.string.we_have_made_a_lot_of_changes_to_s, AppInfo.appName()),
                                    string(R.string.update_recommended)
                                ) {
                                    positiveButton(R.string.update) {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                                    }
                                    negativeButton(android.R.string.cancel) {}
                                }.showDialogWithContentDescriptions() != null
                            ) {
                                // The time is stored only when showDialogWithContentDescriptions
                                // returned a non-null dialog, so an alert that failed to show does
                                // not restart the 3-day window.
                                defaultPrefs().putLong("keyLastRecommendedUpdateAlertTime", System.currentTimeMillis())
                            }
                        } else {
                            callback?.invoke(true)
                        }
                    } else if (458 < update.optInt("inform_before") || update.optString("4.6.3") == "inform") {
                        // Inform tier. It has the same shape as the recommend tier, but uses
                        // inform_before or an "inform" value, its own timestamp key, and a window
                        // of more than 7 whole days.
                        logInfo("App informed to update with version: 4.6.3 (458)")

                        val lastAlertTime = defaultPrefs().long("keyLastAvailableUpdateAlertTime")
                        logVerbose("lastAlertTime: $lastAlertTime")

                        val diffTime = System.currentTimeMillis() - lastAlertTime
                        val diffSeconds = diffTime / 1000
                        val diffMinutes = diffSeconds / 60
                        val diffHours = diffMinutes / 60
                        val diffDays = diffHours / 24
                        logVerbose("diff in days since last available update alert: $diffDays")

                        if (diffDays > 7 && callback == null) {
                            if (
                                createAlertBuilderWithMessage(
                                    string(R.string.would_you_like_to_update_now_q),
                                    string(R.string.new_version_of_s_is_available, AppInfo.appName())
                                ) {
                                    positiveButton(R.string.update) {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                                    }
                                    negativeButton(android.R.string.cancel) {}
                                }.showDialogWithContentDescriptions() != null
                            ) {
                                defaultPrefs().putLong("keyLastAvailableUpdateAlertTime", System.currentTimeMillis())
                            }
                        } else {
                            callback?.invoke(true)
                        }
                    } else {
                        logDebug("App is up to date")
                        callback?.invoke(false)
                    }
                } else {
                    logDebug("App is up to date")
                    callback?.invoke(false)
                }
            } else {
                defaultPrefs().putLong("keyLastCheckedForUpdate", lastChecked)
                callback?.invoke(false)
            }
        }
    )
}

/**
 * Last-resort submission, used when a ticket or its note fails. It copies joData, merges in
 * params, marks some ticket types, and form-posts to newadmin/bugtracker. If that post returns 300
 * or higher and both subject and comment are non-null, it shows a failure toast and opens an email
 * with the same data. With either of them null, a failed post ends without an email.
 */
@Throws(JSONException::class)
fun Context.fallbackSubmit(
    joData: JSONObject,
    joParams: JSONObject,
    support: Support,
    subject: String?,
    comment: String?,
    sendFallbackToPremium: Boolean
) {
    // Copying through toString and re-parsing lets the keys added below stay out of the caller's
    // joData.
    val joFallbackData = JSONObject(joData.toString())

    // Parameters are added only for keys joData does not already have, so joData wins on
    // conflicts. For example, a "comment" in both keeps the joData value.
    for (k in joParams.keys()) {
        if (!joFallbackData.has(k))
            joFallbackData.put(k, joParams.get(k))
    }

    // The four listed types get an extra "DO NOT REPLY" entry in the debug log. Every other type
    // is sent without it.
    when (support) {
        Support.LIVE_BUG,
        Support.FEATURE_REQUEST,
        Support.UNHAPPY,
        Support.CRASH ->
            joFallbackData.put("DO NOT REPLY", "PLEASE CLOSE TICKET")
        else -> {}
    }

    val fallback = FormBody.Builder()
        .add("debug_log", joFallbackData.toString())
        .add("new_flow", "1")
        .add("type", support.nameLowerCase())

    if (subject != null)
        fallback.add("subject", subject)

    // The request is made anonymously when the user is not logged in.
    FirestarterK<JSONObject>(
        this, "newadmin/bugtracker", fallback.build(),
        anonymous = !isLoggedIn,
        callback = { s ->
            logVerbose("newadmin/bugtracker: ${s.code}")

            if (s.code >= 300 && subject != null && comment != null) {
                showContextToast(
                    string(R.string.failed_to_send_through_your_message) + "\n" + string(R.string.please_check_your_internet_connection_and_try_again)
                )

                // Email body layout: the user's comment, four newlines, then one "key: value" line
                // for each key that is not in reservedKeys.
                val text = StringBuilder(comment)
                text.append("\n\n\n\n")

                for (k in joFallbackData.keys()) {
                    if (k !in reservedKeys) {
                        text.append("$k: ${joFallbackData.get(k)}")
                        text.append('\n')
                    }
                }

                // The recipient is chosen by a flag: the premium address when
                // sendFallbackToPremium is true, the support address otherwise.
                sendEmail(
                    string(if (sendFallbackToPremium) R.string.premium_at_app_com else R.string.support_at_app_com),
                    subject,
                    text.toString()
                )
            }
        }
    )
}

/**
 * Returns true when the string contains at least one character from the listed Unicode blocks:
 * kana, CJK ideographs, halfwidth katakana or Hangul syllables. The lazy .*? on each side lets
 * matches(), which must cover the whole string, accept the text around that character.
 * validateForm uses this result to lower the minimum comment length.
 */
fun String.containsSupportedLogograms(): Boolean =
    Regex(".*?[\u3040-\u30ff\u3400-\u4dbf\u4e00-\u9fff\uf900-\ufaff\uff66-\uff9f\uac00-\ud7af].*?").matches(this)

/** Device and app info of this feedback, with the device language added when the app uses another locale. */
fun h7.a.deviceAndAppInfoMap(): Map<String, Any?> {
    val locale = deviceLocale
    // When the device locale differs from the app's default locale, the map is copied and an entry
    // is added. For example, an English device with the app in German gives "English -- App
    // language: German".
    return if (locale != Locale.getDefault()) {
        deviceAndAppInfoAsHumanReadableMap.toMutableMap().apply {
            put("Device language", "${locale.displayName} -- App language: ${Locale.getDefault().displayName}")
        }
    } else {
        deviceAndAppInfoAsHumanReadableMap
    }
}

@Throws(JSONException::class)
fun Activity.deviceDebugInfo(): JSONObject {
    // The current time as a string, this activity, and fixed app arguments go into h7.a, and its
    // map becomes the base JSON object.
    val jo = JSONObject(
        h7.a(
            System.currentTimeMillis().toString(),
            this,
            h7.a.a(javaClass.simpleName, false, appPackageName, 458, "dorderioFlyr", "release", "4.6.3"),
            null, false, null, null, false, null, null, null
        ).deviceAndAppInfoMap()
    )
    // addAccountInfo changes jo in place, so its return value is not needed here. Each put returns
    // the same object, so the last line chains them.
    jo.addAccountInfo()
    return jo.put("network", networkType).put("name", givenName)
}

/**
 * A stored override URL wins. Otherwise the status path under ServerConfig.baseUrl() is used.
 * getString falls back to the non-null default when the key is absent, so the !! depends only on
 * what was stored.
 */
fun internalPingUrl(): String = defaultPrefs().getString("prefsKeyInternalPingUrl", ServerConfig.baseUrl() + "status")!!

fun Context.initHelpCenter(initSupport: Boolean) {
    // Zendesk is initialized and given an anonymous identity before Support is initialized with
    // that configured instance. The URL comes from AppInfo, with a fixed fallback. showHelpCenter
    // calls this before it opens HelpCenterActivity.
    val zendesk = Zendesk.INSTANCE
    zendesk.init(
        this,
        AppInfo.zendeskUrl() ?: "https://support.example",
        getString(R.string.zendesk_app_id),
        getString(R.string.zendesk_oauth_client_id)
    )

    zendesk.setIdentity(AnonymousIdentity())

    ZendeskSupport.INSTANCE.init(zendesk)
}

fun Context.ping(ignoreExceptions: Boolean): Boolean {
    // With ignoreExceptions false, the external and secondary pings run as well. With true, only
    // the internal ping runs.
    if (!ignoreExceptions)
        pingExternal()

    val internalSuccess = pingInternal(ignoreExceptions)

    // The secondary API ping runs only when pingsSecondaryApi is set and exceptions are not
    // ignored. Its callback is empty, so its result is not read here.
    if (pingsSecondaryApi && !ignoreExceptions)
        FirestarterK<Any>(
            this, ServerConfig.secondaryBaseUrl(),
            baseUrl = "",
            anonymous = true,
            ignoreExceptions = true,
            callback = {}
        )

    // The result is whatever pingInternal returned.
    return internalSuccess
}

/**
 * Sends a request to the stored external ping URL, or to a fixed default URL. The ignoreExceptions
 * parameter controls only ignoreNetworkUnavailable; request exceptions themselves are always
 * ignored.
 */
fun Context.pingExternal(ignoreExceptions: Boolean = false, callback: ((Boolean) -> Unit)? = null): Boolean {
    var success = false

    val url = defaultPrefs().getString("prefsKeyExternalPingUrl", "https://www.google.com")!!

    FirestarterK<Any>(
        this, url,
        baseUrl = "",
        anonymous = true,
        ignoreNetworkUnavailable = ignoreExceptions,
        ignoreExceptions = true,
        callback = { s ->
            success = s.code in 200..399
            callback?.invoke(success)
        }
    )

    // success is the local that the callback writes. The returned value reflects the response only
    // if FirestarterK ran the callback before this line.
    return success
}

/**
 * Same as pingExternal, but against internalPingUrl(), with the same 200 to 399 success range and
 * the same return behaviour.
 */
fun Context.pingInternal(ignoreExceptions: Boolean = false, callback: ((Boolean) -> Unit)? = null): Boolean {
    var success = false

    val url = internalPingUrl()

    FirestarterK<Any>(
        this, url,
        baseUrl = "",
        anonymous = true,
        ignoreNetworkUnavailable = ignoreExceptions,
        ignoreExceptions = true,
        callback = { s ->
            success = s.code in 200..399
            callback?.invoke(success)
        }
    )

    return success
}

/**
 * "%g" marks where a generation number goes. Callers replace it with "%d" and format it with 0 and
 * 1, which gives files/dorderio0.html and files/dorderio1.html.
 */
fun logFilePath(context: Context) = "${context.filesDir}/dorderio%g.html"

/**
 * Reports badly processed PDF content as a LIVE_BUG ticket. On success it adds the debug data as a
 * ticket note, closes the progress dialog and calls onSuccess. If no ticket id comes back, it
 * form-posts the data to newadmin/bugtracker and calls onSuccess only when that post returns a
 * status below 300.
 */
fun ToolbarActivity.sendPdf(body: String, tags: Array<String>, onSuccess: () -> Unit) {
    // When checkOnline() returns true, nothing is sent and no progress dialog is shown.
    if (checkOnline())
        return

    showProgressDialogRes(R.string.processing)

    // The fallback request, made inside the first callback, uses the application context rather
    // than this activity.
    val context = applicationContext
    val type = Support.LIVE_BUG
    // The ticket's app tag is appFlavor when one is set, and "dorderioFlyr" otherwise.
    val app = if (isAppFlavorSet) appFlavor else "dorderioFlyr"
    val email = defaultPrefs().string("user_email")
    val displayName = givenName
    val subject = string(R.string.report_bad_processing_of_pdf)

    val joData = deviceDebugInfo()
    joData.put("name", displayName)
    joData.put("email", email)

    val jaTags = JSONArray().put("android").put(app)
    for (tag in tags)
        jaTags.put(tag)

    // "name" falls back to the email when the display name is empty. "reason" is the tags joined
    // with commas. "subscribed" reflects PDF or premium access.
    val joParams =
        JSONObject()
            .put("comment", body)
            .put("email", email)
            .put("name", if (displayName.isNotEmpty()) displayName else email)
            .put("subject", subject)
            .put("tags", jaTags)
            .put("app", app)
            .put("reason", tags.joinToString())
            .put("subscribed", hasPdfFeatureAccess())
            .put("type", type.nameLowerCase())

    Analytics.track(
        "Send feedback",
        mapOf(
            "app" to app,
            "type" to type.nameLowerCase()
        )
    )

    FirestarterK<JSONObject>(
        this, "inkive/createticket", joParams.toRequestBody(),
        callback = { s ->
            val ticketId = s.data?.optStringNullIfEmpty("ticket_id")

            if (ticketId != null) {
                // The note has one "key: value" line for each field of the debug data.
                val dataString = StringBuilder()
                for (k in joData.keys()) {
                    dataString.append("$k: ${joData.get(k)}")
                    dataString.append('\n')
                }

                // No subject or comment is passed, so if the note request fails, fallbackSubmit
                // form-posts the data but cannot open the fallback email.
                submitNote(ticketId, joData, joParams, dataString.toString(), type)

                dismissDialog()
                showContextToastRes(R.string.finished)

                onSuccess()
            } else {
                reportError(Exception("Failed to parse ticket data after sending ${tags.contentToString()}: ${s.code}, ${s.data}"))

                // The tags are added to joData only on this path, so they travel inside the form's
                // debug_log field.
                joData.put("tags", jaTags)

                val fallbackRequestBody = FormBody.Builder()
                    .add("debug_log", joData.toString())
                    .add("new_flow", "1")
                    .build()

                FirestarterK<JSONObject>(
                    context, "newadmin/bugtracker", fallbackRequestBody,
                    callback = { fallback ->
                        dismissDialog()

                        if (fallback.code < 300) {
                            showContextToastRes(R.string.finished)
                            onSuccess()
                        } else {
                            showContextToast(string(R.string.failed_to_send_through_your_message))
                        }
                    }
                )
            }
        }
    )
}

fun removeLogPrefs() {
    // For each order id without a stored cancellation time, the current time is stored. Existing
    // times are left as they are. addAccountInfo later shows these orders with that date attached.
    val prefs = defaultPrefs()
    for (orderId in googleOrderIds) {
        if (!prefs.contains("prefsKeyOrderLastCancelledFor_$orderId"))
            prefs.putLong("prefsKeyOrderLastCancelledFor_$orderId", System.currentTimeMillis())
    }
}

/**
 * Shows an error alert whose "contact us" button runs onContactClick. By default that opens the
 * feedback form and appends reason and, when present, the error's toString. The caller's
 * continuation goes through callback.
 */
fun Activity.showContactErrorDialog(
    reason: String = "android_error",
    error: Throwable? = null,
    @StringRes contactMessage: Int = R.string.something_went_wrong_please_contact_s,
    additionalMessage: String? = null,
    callback: (() -> Unit)? = null,
    onContactClick: () -> Unit = {
        showFeedbackFormAppendingData(append = { joData ->
            joData.put("reason", reason)
            if (error != null)
                joData.put("error", error.toString())
        })
    }
) {
    // contactMessage is a format string, and the support address string is filled into it.
    val dialog = createAlertBuilderWithMessage(
        string(contactMessage, string(R.string.support_at_app_com)),
        additionalMessage
    ) {
        positiveButton(R.string.contact_us) { onContactClick() }
        negativeButton(android.R.string.cancel) {}
    }
    .showDialogWithContentDescriptions(feedback.button.contact.key)

    // The callback is tied to dismissal when a dialog was shown, and runs at once when
    // showDialogWithContentDescriptions returned null. Either way the caller's continuation runs.
    if (callback != null) {
        if (dialog != null)
            dialog.setOnDismissListener { callback() }
        else
            callback()
    }
}

/**
 * Runs in two phases. With sentRecently false, it shows progress, runs the update check with a
 * callback (which bypasses the hourly throttle), and either asks the user to update or calls
 * itself again with sentRecently = true. The second phase works out reason and subject, builds the
 * form handler, configures the builder from type and subject, and starts MaoniActivity with extras
 * taken from the built instance.
 */
fun Activity.showFeedbackFormAppendingData(
    type: Support = Support.LIVE_BUG,
    screenshot: Boolean = false,
    log: File? = null,
    email: String? = null,
    firstName: String? = null,
    sentRecently: Boolean = false,
    append: ((JSONObject) -> Unit)? = null
) {
    if (!sentRecently) {
        getToolbarActivity()?.showProgressDialogRes(R.string.loading)

        checkIfNeedsUpdate { needsUpdate ->
            getToolbarActivity()?.dismissDialog()

            if (needsUpdate) {
                createAlertBuilderWithTitle(
                    R.string.please_update_to_continue_with_this_action,
                    R.string.you_are_not_using_the_latest_version_of_the_app
                ) {
                    positiveButton(R.string.update) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    }
                    negativeButton(android.R.string.cancel) {}
                }
                .showDialogWithContentDescriptions()
            } else {
                showFeedbackFormAppendingData(
                    type,
                    screenshot,
                    log,
                    email,
                    firstName,
                    true,
                    append
                )
            }
        }

        return
    }

    // The network type is read when the form opens and sent later, at send time.
    val reportedNetwork = networkType

    // append runs twice: here on an empty object, to read reason and the project or page ids for
    // subject and layout choices, and again on the real data in onSendButtonClicked. It must
    // therefore tolerate being called more than once.
    val appendedData = JSONObject()
    append?.invoke(appendedData)

    // Normalizes the reason: lowercase, spaces become underscores, and anything outside [_a-z0-9]
    // is removed. For example, "Bad PDF!" becomes "bad pdf!", then "bad_pdf!", then "bad_pdf". The
    // normalized value replaces the original.
    val reason =
        appendedData.optStringNullIfEmpty("reason")
            ?.let { Regex("[^_a-z0-9]+").replace(it.lowerCaseLocaleIndependent().replace(' ', '_'), "") }

    if (reason != null)
        appendedData.put("reason", reason)

    // Two fixed reasons map to fixed strings. For UNHAPPY, the reason is looked up as a string
    // resource name, and a failed lookup is reported and gives null. A null subject later means
    // the ticket uses type.subjectId and the longer thank-you toast.
    val subject: Int? = when {
        reason == "bad_pdf" -> R.string.report_bad_processing_of_pdf
        reason == "request_new_print_size" -> R.string.we_dont_support_printing_this_size_yet_etc
        type == Support.UNHAPPY && reason != null ->
            try {
                getResourceId(reason, "string")
            } catch (t: Throwable) {
                reportError(t)
                null
            }
        else -> null
    }

    // Every reason except saving_issue triggers the full ping (external, internal and secondary)
    // when the form opens.
    if (reason != "saving_issue")
        ping(false)

    // These strings are resolved now, so the handler below captures plain text instead of
    // resolving resources later.
    val preMessage = string(R.string.e_mail)
    val projectConsentActionText = string(R.string.i_authorize_you_to_check_my_project_to_investigate_this_further)
    val claimNotesHint = string(R.string.notes_to_claim)
    val claimNotesCountryHint = string(R.string.country_claimed_issue)
    val claimInfringementTypeHint = string(R.string.type_of_issue)
    val claimOwnerText = string(R.string.i_am_claiming_copyright_infringement_as_owner_or_representative)
    val infringementTypes: Array<String> = resources.getStringArray(R.array.infringement_types)
    val countryTypes: Array<String> = resources.getStringArray(R.array.claim_country_types)

    // The handler holds the form's views, which are found in onCreate and read in validateForm and
    // onSendButtonClicked. It also reacts to country picks that arrive as events. The
    // WeakReference lets the form's Context be collected while the handler still exists.
    val maoniHandler = object : g7.a, AdapterView.OnItemSelectedListener, View.OnTouchListener {
        var contextRef: WeakReference<Context>? = null
        var emailField: EditText? = null
        var projectConsentBox: CheckBox? = null
        var claimNotesField: EditText? = null
        var countrySpinner: Spinner? = null
        var infringementTypeSpinner: Spinner? = null
        var checkBoxOwner: CheckBox? = null
        var selectedCountry: String? = null
        var invalidClaimAttempted = false
        var countrySpinnerTouched = false

        override fun onSendButtonClicked(userFeedback: h7.a): Boolean {
            val joData = JSONObject(userFeedback.deviceAndAppInfoMap())

            if (type == Support.COPYRIGHT) {
                // For claims, the comment is the claim notes, a blank line, then the user's text.
                // The user's text is also stored as requested_action. infringement_type is written
                // as "position (item)".
                joData.put("comment", "${claimNotesField!!.textString}\n\n${userFeedback.userComment}")
                joData.put("requested_action", userFeedback.userComment)
                joData.put("claim_notes", claimNotesField!!.textString)
                joData.put("claim_country", selectedCountry)
                joData.put("infringement_type", "${infringementTypeSpinner!!.selectedItemPosition} (${infringementTypeSpinner!!.selectedItem})")
                joData.put("valid_claim", checkBoxOwner!!.isChecked.toString())
                if (invalidClaimAttempted)
                    joData.put("attempted_invalid_claim", true.toString())
            } else {
                joData.put("comment", userFeedback.userComment)
            }

            joData.addAccountInfo()

            joData.put("network", reportedNetwork)
            joData.put("name", firstName ?: givenName)

            append?.invoke(joData)

            // Consent counts as denied only when a consent box exists and is unchecked. Layouts
            // without the box count as allowed.
            val consentBox = projectConsentBox
            val denyProjectConsent = consentBox != null && !consentBox.isChecked

            // project_consent is recorded only when project or page ids are present. A denial
            // removes those ids here, and also keeps the log file out of the submission.
            if (
                joData.has("project_id") ||
                joData.has("page_id") ||
                appendedData.has("page_ids")
            ) {
                if (denyProjectConsent) {
                    joData.remove("project_id")
                    joData.remove("page_id")
                    joData.remove("page_ids")
                }

                joData.put("project_consent", if (denyProjectConsent) "forbidden" else "allowed")
            }

            if (hasProAccess() && userPrefs.boolean("prefsKeyHasAllFuturePdfFontsRights"))
                joData.put("confirmed_rights_to_all_used_and_future_pdf_fonts", true)

            // The print-size subject is not used as the ticket subject. The ticket falls back to
            // type.subjectId.
            val subjectRes = if (subject != R.string.we_dont_support_printing_this_size_yet_etc) subject else null

            // The email comes from the typed field first, then the email parameter, then the
            // stored user_email.
            this@showFeedbackFormAppendingData.submitFeedback(
                joData,
                type,
                string(subjectRes ?: type.subjectId),
                emailField?.textString ?: email ?: defaultPrefs().string("user_email"),
                if (userFeedback.includeScreenshot) userFeedback.screenshotFile else null,
                if (!denyProjectConsent) log else null
            )

            // FEATURE_REQUEST shows the email-notification dialog. A known subject gets the short
            // toast. Otherwise the toast also mentions the response time.
            if (type == Support.FEATURE_REQUEST) {
                showEmailNotificationsDialog(this@showFeedbackFormAppendingData)
            } else if (subject != null) {
                this@showFeedbackFormAppendingData.showContextToastRes(R.string.thank_you_for_giving_us_feedback)
            } else {
                this@showFeedbackFormAppendingData.showContextToast(
                    string(R.string.thank_you_for_giving_us_feedback) + "\n" + string(R.string.our_team_will_be_in_touch_within_1_2_business_days)
                )
            }

            unregisterFromEventBus(this)

            return true
        }

        override fun validateForm(view: View): Boolean {
            val content = view.findViewById<View>(R.id.maoni_content) as? TextView
            val minimumLength = if (content?.textString?.containsSupportedLogograms() == true) 20 else 50

            val enteredEmail = emailField?.textString
            if (enteredEmail != null && !enteredEmail.isValidEmail()) {
                emailField!!.showEditTextError(R.string.please_enter_a_valid_email_address)
                content?.requestFocusOn()
            } else {
                // The length check is skipped for types with noMinCharacters, for the print-size
                // subject, and when the layout has no content view.
                if (!type.noMinCharacters && subject != R.string.we_dont_support_printing_this_size_yet_etc && content != null) {
                    val text = content.textString
                    if (text != null && text.length < minimumLength) {
                        content.showErrorOnView(
                            string(R.string.please_be_as_specific_as_possible) + "\n" + string(R.string.at_least_d_characters, minimumLength)
                        )
                        contextRef?.get()?.getActivityFromContext()?.showKeyboardFor(content)
                        content.clearFocus()
                        return false
                    }
                }

                if (type != Support.COPYRIGHT)
                    return true

                if (selectedCountry == null) {
                    countrySpinner!!.showViewToastRes(R.string.select_an_option)
                } else if (infringementTypeSpinner!!.selectedItemPosition == 0) {
                    infringementTypeSpinner!!.showViewToastRes(R.string.select_an_option)
                } else if (checkBoxOwner!!.isChecked) {
                    return true
                } else {
                    invalidClaimAttempted = true
                    this@showFeedbackFormAppendingData.showContextToastRes(R.string.only_the_owner_or_representative_can_make_a_claim_for_infringement)
                }
            }

            return false
        }

        override fun onCreate(view: View, savedInstanceState: Bundle?) {
            contextRef = WeakReference(view.context)

            val content = view.findViewById<EditText>(R.id.maoni_content)

            if (!isLoggedIn) {
                (view.findViewById<View>(R.id.tilEmail) as? TextInputLayout)?.hint = preMessage
                emailField = view.findViewById<View>(R.id.etEmail) as? EditText

                // The email parameter, when given, pre-fills the field, and each edit runs
                // onEmailChanged on it.
                if (email != null)
                    emailField?.setText(email)

                emailField?.addTextChangeListener { _, _, _, _ -> emailField?.onEmailChanged() }
            } else if (type == Support.COPYRIGHT) {
                content.minLines = 0

                view.findViewById<TextInputLayout>(R.id.tilClaimNotes).hint = claimNotesHint
                view.findViewById<TextView>(R.id.tvCountry).text = claimNotesCountryHint
                view.findViewById<TextView>(R.id.tvType).text = claimInfringementTypeHint
                claimNotesField = view.findViewById(R.id.etClaimNotes)
                countrySpinner = view.findViewById(R.id.sClaimCountry)
                infringementTypeSpinner = view.findViewById(R.id.sInfringementType)

                checkBoxOwner = view.findViewById(R.id.cbValidClaim)
                checkBoxOwner!!.text = claimOwnerText

                infringementTypeSpinner!!.adapter = ArrayAdapter(view.context, R.layout.item_spinner, infringementTypes).apply {
                    setDropDownViewResource(R.layout.item_spinner_dropdown)
                }

                // Registering here lets onEventMainThread receive country picks. The handler
                // unregisters on send and on dismiss.
                registerToEventBus(this)

                // With a known pre-sign-in country, index 1 of countryTypes is replaced with that
                // country's name before the adapter is set. The adapter is set only if both the
                // spinner and the Context still exist. selectedCountry stays null until the user
                // chooses.
                val countryCode = preSignInCountryCode
                if (countryCode != null) {
                    this@showFeedbackFormAppendingData.fetchCountry(countryCode) { country ->
                        countryTypes[1] = country.name
                        val spinner = countrySpinner
                        val context = contextRef?.get()
                        if (spinner != null && context != null) {
                            spinner.adapter = ArrayAdapter(context, R.layout.item_spinner, countryTypes).apply {
                                setDropDownViewResource(R.layout.item_spinner_dropdown)
                            }
                        }
                    }
                } else {
                    countrySpinner?.adapter = ArrayAdapter(view.context, R.layout.item_spinner, countryTypes).apply {
                        setDropDownViewResource(R.layout.item_spinner_dropdown)
                    }
                }

                // The touch listener marks user interaction, so onItemSelected acts only on
                // selections made by the user.
                countrySpinner!!.setOnTouchListener(this)
                countrySpinner!!.onItemSelectedListener = this
            } else {
                // Typing clears the comment error. Unless the form was opened for a screenshot,
                // the comment is focused 100 ms after layout.
                content.addTextEditedListener { content.error = null }

                if (!screenshot) {
                    content.onLaidOut {
                        runDelayed(100L) { content.requestFocus() }
                    }
                }

                projectConsentBox = view.findViewById<View>(R.id.cbProjectConsent) as? CheckBox
                projectConsentBox?.text = projectConsentActionText
                // The consent box starts checked unless consentUncheckedByDefault() returns true.
                projectConsentBox?.isChecked = !this@showFeedbackFormAppendingData.consentUncheckedByDefault()
            }

            feedback.button.submit.set(view.findViewById<View>(R.id.maoni_fab))
            feedback.button.screenshot.set(view.findViewById<View>(R.id.maoni_screenshot))
            feedback.checkBox.includeScreenshot.set(view.findViewById<View>(R.id.maoni_include_screenshot))

            feedback.textField.comment.set(content)
            feedback.textField.email.set(emailField)
            feedback.checkBox.projectConsent.set(projectConsentBox)

            feedback.textField.claimNotes.set(claimNotesField)
            feedback.checkBox.claimAsOwnerOrRepresentative.set(checkBoxOwner)
            feedback.dropDown.countryClaimedIssue.set(countrySpinner)
            feedback.dropDown.typeOfIssue.set(infringementTypeSpinner)
        }

        fun showCountryPicker() {
            // The selection is cleared before the picker opens, so backing out of the picker
            // leaves no country chosen.
            selectedCountry = null
            val context = contextRef?.get() ?: return
            val activity = context.getActivityFromContext() as? FragmentActivity ?: return
            val screen = DialogScreen.COUNTRY_PICKER
            val fragment = screen.create()
            val tag = dialogTag(screen.key)

            // The picker is shown only if no fragment with its tag is already attached. An
            // IllegalStateException from show() is logged instead of crashing the form.
            if (activity.supportFragmentManager.findFragmentByTag(tag) == null) {
                try {
                    fragment.show(activity.supportFragmentManager, tag)
                } catch (e: IllegalStateException) {
                    logThrowable(6, e)
                }
            }
        }

        override fun onDismiss() {
            unregisterFromEventBus(this)
        }

        // On "cmdCountrySelected", the country code is stored and the spinner is rebuilt as
        // [select, country name, global] with index 1 selected. That selection runs onItemSelected
        // while countrySpinnerTouched is false, so it does not open the picker again.
        fun onEventMainThread(event: Event) {
            if (event.command == "cmdCountrySelected") {
                val country = event.obj as Country
                selectedCountry = country.code

                val context = contextRef?.get() ?: return
                countrySpinner!!.adapter = ArrayAdapter(
                    context,
                    R.layout.item_spinner,
                    arrayOf(string(R.string.select_an_option), country.name, string(R.string.global))
                ).apply {
                    setDropDownViewResource(R.layout.item_spinner_dropdown)
                }
                countrySpinner!!.setSelection(1)
            }
        }

        // Acts only after a touch. Position 0 opens the picker, and position 2 picks "GLOBAL".
        // Position 1 keeps an existing choice, or, when there is none or it is GLOBAL, uses the
        // pre-sign-in country and otherwise opens the picker.
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            if (countrySpinnerTouched) {
                when (position) {
                    0 -> showCountryPicker()
                    1 -> {
                        val current = selectedCountry
                        if (current == null || current == "GLOBAL") {
                            val countryCode = preSignInCountryCode
                            if (countryCode != null) {
                                selectedCountry = countryCode
                                contextRef?.get()?.fetchCountry(countryCode) { country ->
                                    countrySpinner!!.adapter = ArrayAdapter(
                                        parent.context,
                                        R.layout.item_spinner,
                                        arrayOf(string(R.string.select_an_option), country.name, string(R.string.global))
                                    ).apply {
                                        setDropDownViewResource(R.layout.item_spinner_dropdown)
                                    }
                                    countrySpinner!!.setSelection(1)
                                }
                            } else {
                                showCountryPicker()
                            }
                        }
                    }
                    2 -> selectedCountry = "GLOBAL"
                }
            }

            // The flag is reset after every selection, so later programmatic changes are ignored
            // until the next touch.
            countrySpinnerTouched = false
        }

        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            countrySpinnerTouched = true
            // Returning false leaves the touch to the spinner's own handling, so the drop-down
            // still opens.
            view?.performClick()
            return false
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
        }
    }

    // The builder is created with the app's file provider authority string.
    val builder = f7.a.b("com.dorderio.flyers.fileprovider")

    // Title choice, checked in order. For example, CRASH gives report_a_crash, a LIVE_BUG with
    // reason bad_pdf gives report_pdf, UNHAPPY with a null subject gives report_an_issue, and
    // FEATURE_REQUEST with a null subject gives send_feedback.
    builder.c = string(
        when {
            type == Support.CRASH -> R.string.report_a_crash
            type == Support.COPYRIGHT || subject == R.string.report_bad_processing_of_pdf -> R.string.report_pdf
            type != Support.FEATURE_REQUEST && subject == null -> R.string.report_an_issue
            subject == R.string.we_dont_support_printing_this_size_yet_etc -> R.string.sorry
            else -> R.string.send_feedback
        }
    )

    // The prompt text depends on type. UNHAPPY uses the subject to pick a specific message, with a
    // combined three-line text when nothing matches. For the print-size subject, the subject
    // string itself is used.
    builder.d = when (type) {
        Support.CRASH ->
            string(R.string.let_us_know_about_the_last_thing_you_did_before_the_app_crashed_etc)
        Support.UNHAPPY ->
            if (subject == R.string.make_it_easier_to_use)
                string(R.string.we_are_working_around_the_clock_to_make_this_app_fun_and_simple_to_use)
            else if (subject == R.string.make_it_faster)
                string(R.string.s_depends_on_your_internet_connection_and_device_speed_etc, AppInfo.appName())
            else if (subject == R.string.add_more_content)
                string(R.string.we_are_working_around_the_clock_to_offer_you_more_content)
            else if (subject == R.string.report_bad_processing_of_pdf)
                string(R.string.please_explain_what_we_can_do_to_improve_your_experience)
            else
                string(R.string.we_are_working_around_the_clock_to_make_this_app_fun_and_simple_to_use) + "\n" +
                    string(R.string.what_problems_did_you_experience_q) + "\n" +
                    string(R.string.if_known_please_tell_us_the_steps_we_can_take_to_reproduce_the_issue)
        Support.FEATURE_REQUEST ->
            string(if (subject != R.string.we_dont_support_printing_this_size_yet_etc) R.string.request_a_feature else subject)
        Support.COPYRIGHT ->
            fromHtml(string(R.string.you_can_report_a_pdf_for_any_reason_etc))
        else ->
            if (subject != R.string.we_dont_support_printing_this_size_yet_etc)
                string(R.string.what_problems_did_you_experience_q) + "\n" +
                    string(R.string.if_known_please_tell_us_the_steps_we_can_take_to_reproduce_the_issue)
            else
                string(subject)
    }

    f7.a.c.a(null).b = maoniHandler
    f7.a.c.a(null).a = maoniHandler
    f7.a.c.a(null).c = maoniHandler

    builder.f = when (type) {
        Support.COPYRIGHT ->
            string(R.string.requested_action)
        Support.UNHAPPY ->
            if (subject == R.string.make_it_easier_to_use)
                string(R.string.it_will_help_if_you_can_tell_us_what_you_found_difficult)
            else if (subject == R.string.add_more_content)
                string(R.string.please_tell_us_what_you_wanted_to_design)
            else
                string(R.string.please_be_as_specific_as_possible)
        else ->
            string(R.string.please_be_as_specific_as_possible)
    }

    builder.e = string(if (type == Support.COPYRIGHT) R.string.must_not_be_empty else R.string.enter_your_text_here)
    builder.k = true
    builder.m = false
    builder.b = R.style.MaoniAppTheme

    // The layout choice here must match the branches in onCreate(). The consent layout is used only when
    // page or project ids were appended.
    if (!isLoggedIn)
        builder.j = R.layout.maoni_email
    else if (type == Support.COPYRIGHT)
        builder.j = R.layout.maoni_copyright
    else if (
        appendedData.has("project_id") ||
        appendedData.has("page_id") ||
        appendedData.has("page_ids")
    ) {
        // When none of these conditions holds, builder.j is left unset.
        builder.j = R.layout.maoni_project_consent
    }

    // The three screenshot strings are set only when a screenshot was requested. Otherwise
    // builder.l is set to false.
    if (screenshot) {
        builder.g = string(R.string.the_screenshot_can_help_us_see_your_problem_in_context_ctd)
        builder.h = string(R.string.include_screenshot)
        builder.i = string(R.string.tap_to_edit)
    } else {
        builder.l = false
    }

    val maoni = f7.a(builder, null)

    // getAndSet(true) returns the previous value, so only the first launch proceeds. A second
    // launch clears the handler slots and throws.
    if (maoni.p.getAndSet(true)) {
        f7.a.c.a(maoni.k).b = null
        f7.a.c.a(maoni.k).c = null
        f7.a.c.a(maoni.k).a = null
        throw UnsupportedOperationException("Maoni instance cannot be reused to start a new activity. Please build a new Maoni instance.")
    }

    val intent = Intent(this, MaoniActivity::class.java)

    // Version code, version name and package name are added only when the package info is found.
    // NameNotFoundException is printed, and the launch continues without them.
    val packageManager: PackageManager? = packageManager
    if (packageManager != null) {
        try {
            val packageInfo: PackageInfo? = packageManager.getPackageInfo(packageName, 0)
            if (packageInfo != null) {
                intent.putExtra("APPLICATION_INFO_VERSION_CODE", packageInfo.versionCode)
                intent.putExtra("APPLICATION_INFO_VERSION_NAME", packageInfo.versionName)
                intent.putExtra("APPLICATION_INFO_PACKAGE_NAME", packageInfo.packageName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    // DEBUG is added only when the value is a Boolean. FLAVOR and BUILD_TYPE are added as strings
    // only when they are non-null.
    val debug = j7.a.a(this, "DEBUG")
    if (debug is Boolean)
        intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_DEBUG", debug)

    val flavor = j7.a.a(this, "FLAVOR")
    if (flavor != null)
        intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_FLAVOR", flavor.toString())

    val buildType = j7.a.a(this, "BUILD_TYPE")
    if (buildType != null)
        intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_BUILD_TYPE", buildType.toString())

    intent.putExtra("FILE_PROVIDER_AUTHORITY", maoni.j)
    intent.putExtra("SHOW_KEYBOARD_ON_START", maoni.m)
    intent.putExtra("WORKING_DIR", cacheDir.absolutePath)
    intent.putExtra("SCREEN_CAPTURING_FEATURE_ENABLED", maoni.n)

    // When maoni.n is true, a screenshot file path in cacheDir is prepared, j7.c.a is called with
    // this window's decor view and that file, and the path is passed on along with the optional
    // screenshot texts.
    if (maoni.n) {
        val screenshotFile = File(cacheDir, "maoni_feedback_screenshot.png")
        j7.c.a(this, window.decorView, screenshotFile)
        intent.putExtra("SCREENSHOT_FILE", screenshotFile.absolutePath)

        val screenshotHint = maoni.e
        if (screenshotHint != null)
            intent.putExtra("SCREENSHOT_HINT", screenshotHint)

        val includeScreenshotText = maoni.f
        if (includeScreenshotText != null)
            intent.putExtra("INCLUDE_SCREENSHOT_TEXT", includeScreenshotText)

        val screenshotPreviewHint = maoni.g
        if (screenshotPreviewHint != null)
            intent.putExtra("SCREENSHOT_PREVIEW_HINT", screenshotPreviewHint)
    }

    // The caller's canonical class name, theme, title, message, layout and hint texts are added,
    // each only when it is present.
    intent.putExtra("CALLER_ACTIVITY", javaClass.canonicalName)

    val theme = maoni.i
    if (theme != null)
        intent.putExtra("THEME", theme)

    val windowTitle = maoni.a
    if (windowTitle != null)
        intent.putExtra("WINDOW_TITLE", windowTitle)

    val message = maoni.b
    if (message != null)
        intent.putExtra("MESSAGE", message)

    val extraLayout = maoni.h
    if (extraLayout != null)
        intent.putExtra("EXTRA_LAYOUT", extraLayout)

    val contentHint = maoni.d
    if (contentHint != null)
        intent.putExtra("CONTENT_HINT", contentHint)

    val contentErrorText = maoni.c
    if (contentErrorText != null)
        intent.putExtra("CONTENT_ERROR_TEXT", contentErrorText)

    intent.putExtra("LOGS_CAPTURING_FEATURE_ENABLED", maoni.o)
    intent.putExtra("SHARED_PREFS", maoni.l)

    startActivity(intent)
}

/**
 * Initializes the help center on every call, then opens it with the contact-us button hidden in
 * both the list and article views and the conversations menu turned off.
 */
fun Activity.showHelpCenter() {
    initHelpCenter(false)

    HelpCenterActivity.builder()
        .withContactUsButtonVisible(false)
        .withShowConversationsMenuButton(false)
        .show(this, ViewArticleActivity.builder().withContactUsButtonVisible(false).config())
}

fun Activity.showRequestFeatureDialog() {
    // Features the user already requested drop out of the list. "other" is never flagged by this
    // dialog, so it stays as the last option.
    val options = listOf(
        R.string.more_templates,
        R.string.gradients,
        R.string.shadows,
        R.string.curved_text,
        R.string.hyperlinks,
        R.string.other
    ).filter { value ->
        !userPrefs.boolean("prefsKeyRequestedFeature_" + resources.getResourceEntryName(value))
    }

    // Fewer than two options means only "other" is left. For example, if all five features have
    // been requested, the form opens directly.
    if (options.size < 2) {
        showFeedbackFormAppendingData(Support.FEATURE_REQUEST)
    } else {
        val key = feedback.featureList

        val dialog = createSelectorAlertBuilder(
            string(R.string.choose_from_one_of_the_options_below_or_write_your_own),
            options.map { string(it) }
        ) { i ->
            val resourceEntryName = resources.getResourceEntryName(options[i])
            Analytics.track("feature_request", mapOf("feature" to resourceEntryName))

            // The last option ("other") opens the feature-request form. Any other choice is
            // tracked, flagged so it is hidden next time, and followed by the email-notification
            // dialog.
            if (i == options.lastIndex)
                showFeedbackFormAppendingData(Support.FEATURE_REQUEST)
            else {
                userPrefs.putBoolean("prefsKeyRequestedFeature_$resourceEntryName", true)
                showEmailNotificationsDialog(this)
            }
        }.showDialogWithContentDescriptions()

        // The dialog's list view is registered with the feature-list key. When no dialog was
        // shown, null is set.
        key.set(dialog?.findViewById<View>(com.facebook.R.id.select_dialog_listview))
    }
}

/**
 * Like showContactErrorDialog, but contact is the neutral button and OK only closes the dialog.
 * The default contact action appends just the reason. The callback follows the same rule: it runs
 * on dismissal, or at once when no dialog was shown.
 */
fun Activity.showSuggestContactDialog(
    reason: String = "android_error",
    title: String = string(R.string.terrible_failure),
    @StringRes contactMessage: Int = R.string.please_try_again_later_or_contact_support_at_s,
    callback: (() -> Unit)? = null,
    onContactClick: () -> Unit = {
        showFeedbackFormAppendingData(append = { joData -> joData.put("reason", reason) })
    }
) {
    val dialog = createAlertBuilderWithMessage(
        string(contactMessage, string(R.string.support_at_app_com)),
        title
    ) {
        neutralPressed(R.string.contact_us) { onContactClick() }
        positiveButton(android.R.string.ok) {}
    }
    .showDialogWithContentDescriptions(neutralButtonContentDescription = feedback.button.contact.key)

    if (callback != null) {
        if (dialog != null)
            dialog.setOnDismissListener { callback() }
        else
            callback()
    }
}

/**
 * Creates a support ticket from form data. It reads recent timeout markers, adjusts the reason,
 * counts projects, builds tags and params, and tracks the event. It then posts to
 * inkive/createticket and passes the response, with the files, to SubmitFeedbackBlock and
 * SubmitFeedbackAsync for uploads and the note.
 */
@Throws(JSONException::class)
fun Context.submitFeedback(
    joData: JSONObject,
    type: Support,
    subject: String,
    email: String,
    screenshot: File?,
    log: File?
) {
    val externalUrl = defaultPrefs().getString("prefsKeyExternalPingUrl", "https://www.google.com")!!
    val internalUrl = internalPingUrl()
    // A marker counts when it is less than 300,000 ms (5 minutes) old. A timeout stored 4 minutes
    // ago gives 240,000 ms, which is true. A marker never stored reads as 0 and gives false.
    val externalTimeout = System.currentTimeMillis() - defaultPrefs().long("prefsKeyLastExternalTimeout") < 300000L
    val internalTimeout = System.currentTimeMillis() - defaultPrefs().long("prefsKeyLastInternalTimeout") < 300000L
    val weBrandTimeout = System.currentTimeMillis() - defaultPrefs().long("prefsKeyLastWeBrandTimeout") < 300000L
    val cloudFrontTimeout = System.currentTimeMillis() - defaultPrefs().long("prefsKeyLastCloudFrontTimeout") < 300000L
    val s3Timeout = System.currentTimeMillis() - defaultPrefs().long("prefsKeyLastS3Timeout") < 300000L

    // getString throws JSONException when "comment" or "name" is absent. onSendButtonClicked puts
    // both before it calls this.
    val comment = joData.getString("comment")
    val app = if (isAppFlavorSet) appFlavor else "dorderioFlyr"

    var reason = joData.optStringNullIfEmpty("reason")
    // A saving_issue report that comes while an external timeout is recent becomes
    // saving_issue_timeout, both in joData and in the tags.
    if (reason != null && reason == "saving_issue" && externalTimeout) {
        reason = reason + "_timeout"
        joData.put("reason", reason)
    }

    val name = joData.getString("name")
    // The ticket counts as subscribed with premium, PDF or video access, or with any unlocked app.
    // This flag also picks the premium address for the fallback email.
    val subscribed = hasPremiumOrPdfOrVideo() || hasAnyUnlockedApp()

    // The video app counts the stored video projects that parse. Entries that are missing, "{}" or
    // unparsable are logged and skipped. Other apps add the created-projects count to the video
    // project count, which is 0 without Flyr access.
    val projectCount = if (isFlyrVideoApp) {
        val prefs = userPrefs
        val projects = ArrayList<VideoProject>()
        for (id in prefs.getTyped("prefsKeyVideoProjects", VideoProject.Companion.ProjectIdsTypeToken())) {
            val project: VideoProject? = try {
                val json = prefs.getString("prefsKeyVideoProjectForId_$id", null)
                if (json != null && json != "{}")
                    json.deserialize(VideoProject.Companion.ProjectTypeToken())
                else
                    null
            } catch (t: Throwable) {
                logThrowable(6, t)
                null
            }
            if (project != null)
                projects.add(project)
        }
        projects.size
    } else {
        // -1 means the count was never stored. The total then stays -1 and is sent as "unknown".
        val projectsCreated = userPrefs.getInt("prefsKeyProjectsCreated", -1)
        val videoProjectCount = if (hasFlyrAccess()) {
            val prefs = userPrefs
            val projects = ArrayList<VideoProject>()
            for (id in prefs.getTyped("prefsKeyVideoProjects", VideoProject.Companion.ProjectIdsTypeToken())) {
                val project: VideoProject? = try {
                    val json = prefs.getString("prefsKeyVideoProjectForId_$id", null)
                    if (json != null && json != "{}")
                        json.deserialize(VideoProject.Companion.ProjectTypeToken())
                    else
                        null
                } catch (t: Throwable) {
                    logThrowable(6, t)
                    null
                }
                if (project != null)
                    projects.add(project)
            }
            projects.size
        } else {
            0
        }
        // For example, 4 created projects plus 2 video projects gives 6.
        if (projectsCreated < 0) -1 else videoProjectCount + projectsCreated
    }

    val tags = JSONArray().put("android").put(app)
    if (reason != null)
        tags.put(reason)
    if (externalTimeout)
        tags.put("timeout_" + externalUrl.removePrefix("https://"))
    if (internalTimeout)
        tags.put("timeout_" + internalUrl.removePrefix("https://"))
    if (weBrandTimeout)
        tags.put("timeout_" + ServerConfig.secondaryBaseUrl().removePrefix("https://"))
    if (cloudFrontTimeout)
        tags.put("timeout_CloudFront")
    if (s3Timeout)
        tags.put("timeout_S3")

    val joParams =
        JSONObject()
            .put("comment", comment)
            .put("email", email)
            .put("name", if (name.isNotEmpty()) name else email)
            .put("subject", subject)
            .put("tags", tags)
            .put("app", app)
            .put("reason", reason)
            .put("subscribed", subscribed)
            .put("type", type.nameLowerCase())

    // A count of 0 or more is sent as a number. -1 is sent as "unknown".
    if (projectCount > -1)
        joParams.put("projects", projectCount)
    else
        joParams.put("projects", "unknown")

    Analytics.track(
        "Send feedback",
        mapOf(
            "app" to app,
            "type" to type.nameLowerCase()
        )
    )

    // The callback derives the two rolling log files by turning %g into %d and formatting with 0
    // and 1. Locale.US keeps the digit ASCII in any user locale. The handler gets
    // ticketId.orEmpty(), while SubmitFeedbackAsync gets the nullable id.
    FirestarterK<JSONObject>(
        this, "inkive/createticket", joParams.toRequestBody(),
        anonymous = !isLoggedIn,
        callback = { s ->
            val ticketId = s.data?.optStringNullIfEmpty("ticket_id")

            val rollingLogRecent = File(String.format(Locale.US, logFilePath(this).replace("%g", "%d"), 0))
            val rollingLogOlder = File(String.format(Locale.US, logFilePath(this).replace("%g", "%d"), 1))

            val sendFallbackToPremium = subscribed || type == Support.PURCHASE

            // The screenshot, the given log and both rolling logs go up under crash-screenshots/;
            // the note lists every data field with the files' addresses.
            val block = SubmitFeedbackBlock(this, joData, joParams, type, subject, comment, email, screenshot, log, externalUrl,
                internalUrl, externalTimeout, internalTimeout, weBrandTimeout, cloudFrontTimeout, s3Timeout)
            block.runAsync(SubmitFeedbackAsync(block, "crash-screenshots", FallbackUploadHandler(block, ticketId.orEmpty(), sendFallbackToPremium),
                rollingLogRecent, rollingLogOlder, s, sendFallbackToPremium, ticketId))
        }
    )
}

/**
 * Attaches a note to an existing ticket. Without a ticket id, or when the note request returns 300
 * or higher, it calls fallbackSubmit with the same data instead.
 */
@Throws(JSONException::class)
fun Context.submitNote(
    ticketId: String?,
    joData: JSONObject,
    joParams: JSONObject,
    note: String,
    type: Support,
    subject: String? = null,
    comment: String? = null,
    sendFallbackToPremium: Boolean = false
) {
    if (ticketId != null) {
        val joNoteParams = JSONObject()
            .put("ticket_id", ticketId)
            .put("note", note)

        FirestarterK<JSONObject>(
            this, "inkive/addticketnote", joNoteParams.toRequestBody(),
            anonymous = !isLoggedIn,
            callback = { s ->
                if (s.code >= 300) {
                    reportError(Exception("Failed to submit ticket note: ${s.code}"))

                    // A note of the form "FALLBACK key: value" is also copied into joParams. For
                    // example, "FALLBACK log: file saved" adds key "log" with value "file saved".
                    if (note.startsWith("FALLBACK "))
                        joParams.put(note.substringAfter("FALLBACK ").substringBefore(':'), note.substringAfter(": "))

                    fallbackSubmit(joData, joParams, type, subject, comment, sendFallbackToPremium)
                }
            }
        )
    } else {
        fallbackSubmit(joData, joParams, type, subject, comment, sendFallbackToPremium)
    }
}

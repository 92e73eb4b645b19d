/*
 * Works out the app's identity values from the fixed string "dorderioFlyr" and uses them to build
 * install info and WebView session cookies. It also tears a session down on log out. logOut clears
 * in-memory and stored company data, signs out of providers on an active log out, and withdraws
 * consent through provideUserConsent(false), which also wipes WebView cookies. It then cancels
 * running notification services and notifications, and reopens the landing screen. setCookies is
 * the counterpart: it writes the user token, hash and app details for each API host.
 */
@file:JvmName("CookiesKt")

package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.SignIn
import com.dorderio.app.activity.main.LicensePaymentActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.EditorSaveService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.core.base.Config
import com.dorderio.core.base.runDelayed as postOnUi
import com.dorderio.core.util.capitalizedLocaleIndependent
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.normalizeLanguage
import com.dorderio.core.util.startNotificationService
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.onesignal.OneSignal
import common.getString
import common.defaultPrefs as prefs
import common.remove
import helpers.findActivity as requireActivityContext
import common.udid
import logging.logDebug
import logging.log
import logging.logException
import java.net.MalformedURLException
import java.net.URL
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager
import org.json.JSONArray
import org.json.JSONObject
import config.ConfigLoader as ApiHeaders
import analytics.Analytics
import shared.CompanyCache

/**
 * Drops everything from the first capital letter on, so "dorderioFlyr" gives "dorderio".
 */
val appName = Regex("[A-Z].*").replace("dorderioFlyr", "")

/**
 * Takes the rest after appName and lowercases it: "dorderioFlyr" gives "flyr". The legacy PDF
 * flavour overrides this with "paid".
 */
val flavour: String = if (isPdfLegacyFlavor())
    "paid"
else
    "dorderioFlyr".substring(appName.length).lowerCaseLocaleIndependent()

/**
 * The first branch that matches wins, so isAppFlavorSet gives "Dorderio" even in a PDF or video
 * build.
 */
val productName: String = if (isAppFlavorSet || "dorderioFlyr" == "dorderioPro")
    "Dorderio"
else when {
    isPdfFlavor -> "PDF_Editor"
    isFlyrVideoApp -> "Video_Editor"
    else -> "dorderioFlyr".capitalizedLocaleIndependent()
}

/**
 * Looks up the constant named by the upper-cased flavour. enumValueOf throws
 * IllegalArgumentException when no constant matches, and an empty flavour never matches, so both
 * cases give null.
 */
val microApp: MicroApp? = try {
    enumValueOf<MicroApp>(flavour.upperCaseLocaleIndependent())
} catch (e: IllegalArgumentException) {
    null
}

fun createAppInfoJson(): JSONObject = JSONObject()
    .put("platform", "android")
    .put("udid", udid())
    .put("app_name", appName)
    .apply {
        // The flavour key is left out entirely when empty, rather than sent as an empty value.
        if (flavour.isNotEmpty())
            put("flavour", flavour)
    }

/**
 * @param flow Used for analytics and passed on to the landing screen.
 * @param fromDelete Whether this is being run from the delete account flow or not.
 */
fun Context.logOut(flow: LogOutFlow = LogOutFlow.LOGIN_FAILURE, fromDelete: Boolean = false) {
    // The activity is resolved before posting and may be null. It is used both for the background
    // callback and to decide whether to relaunch.
    val ctx = requireActivityContext()

    // All teardown runs inside the posted block, so the caller returns before any state is
    // cleared.
    postOnUi {
        val flowParam = flow.nameLowerCase()
        // Checked in order Google token, Facebook token, then email, so a stored Google token wins
        // even if others are present.
        val lastLoginType = when {
            prefs().getString("userProfileKeyGoogleToken").isNotEmpty() -> "google"
            prefs().getString("userProfileKeyFacebookToken").isNotEmpty() -> "facebook"
            getEmail().isNotEmpty() -> "email"
            else -> "none"
        }

        Analytics.trackEvent(
            "Log out",
            mapOf(
                "flow" to flowParam,
                "last_login_type" to lastLoginType
            )
        )

        ctx?.let { Config.activityListener?.onAppBackground(it, this, false) }
        Cache.companies = null
        prefs().remove("prefsKeyCompaniesJsonString")
        Cache.clearCaches(false)
        CompanyCache.companiesJson = JSONArray()
        CompanyCache.companyMap.clear()
        Dorderio.badgeCount = 0

        Config.setOnceOnly(null)

        LicensePaymentActivity.cart.clear()

        // Only a user-started log out signs out of Google and Facebook; other flows leave the
        // provider sessions in place.
        if (flow == LogOutFlow.ACTIVE) {
            try {
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.oauth_client_id))
                    .requestEmail()
                    .build()

                GoogleSignIn.getClient(this, gso).signOut()
            } catch (e: Throwable) {
                // A Google sign-out failure is only logged, so the remaining teardown still runs.
                logException(6, e)
            }

            LoginManager.getInstance().logOut()
        }

        // Passing false skips OneSignal, re-initialises crash reporting and analytics, and removes
        // all WebView cookies.
        provideUserConsent(false)
        deleteFilesExcept2(fromDelete)
        resetSession(true)
        DownloadProjectService.delaySharing = false

        // The editor save service gets its own CANCEL extra, while the services below use the
        // shared CANCEL_ALL extra.
        if (EditorSaveService.isRunning()) {
            startNotificationService(
                intentFor<EditorSaveService>("CANCEL" to true).setData(null)
            )
        }

        // Cancel all work of notification services that are still running
        if (DownloadProjectService::class.java.name in NotificationService.runningServices)
            startNotificationService(intentFor<DownloadProjectService>("NotificationService:Internal:CANCEL_ALL" to true))

        if (PdfExportService::class.java.name in NotificationService.runningServices)
            startNotificationService(intentFor<PdfExportService>("NotificationService:Internal:CANCEL_ALL" to true))

        // PDF services are only checked in the PDF app.
        if (isPdfApp) {
            if (PdfConvertService::class.java.name in NotificationService.runningServices)
                startNotificationService(intentFor<PdfConvertService>("NotificationService:Internal:CANCEL_ALL" to true))

            if (PdfMergeService::class.java.name in NotificationService.runningServices)
                startNotificationService(intentFor<PdfMergeService>("NotificationService:Internal:CANCEL_ALL" to true))

            if (ConvertToPdfService::class.java.name in NotificationService.runningServices)
                startNotificationService(intentFor<ConvertToPdfService>("NotificationService:Internal:CANCEL_ALL" to true))
        }

        if (hasProAccess) {
            if (PdfImportService::class.java.name in NotificationService.runningServices)
                startNotificationService(intentFor<PdfImportService>("NotificationService:Internal:CANCEL_ALL" to true))
        }

        // Guarded so that a failure here cannot stop the relaunch below.
        try {
            notificationManager.cancelAll()
        } catch (e: Throwable) {
            logException(6, e)
        }

        setAppLocale(systemLocale)

        // A SignIn screen is not relaunched. Otherwise the flow is passed as its ordinal, so
        // reordering LogOutFlow changes what the landing screen receives. CLEAR_TASK with NEW_TASK
        // drops the existing back stack.
        if (ctx !is SignIn) {
            startActivity(
                intentFor<LandingActivity>(
                    "argLogOutFlow" to flow.ordinal,
                    "argStartSession" to true
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        }
    }
}

fun Context.provideUserConsent(consent: Boolean) {
    val appContext = applicationContext

    // OneSignal is only told when consent is given; withdrawing consent does not call it.
    if (consent) {
        OneSignal.provideUserConsent(consent)
        OneSignal.disablePush(!consent)
    }

    // Runs for both values, with lastSessionCrashed false, so no crash prompt comes from here.
    CrashReporter.initialize(appContext, false)
    Analytics.initialize(appContext)
    CrashReporter.setUserInfo(com.dorderio.app.utilities.userId)
    Analytics.setUserId(com.dorderio.app.utilities.userId)

    // Without consent all cookies are removed. setAcceptCookie(true) keeps the WebView able to
    // take new cookies afterwards.
    if (!consent) {
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.flush()
            cookieManager.setAcceptCookie(true)
            cookieManager.removeAllCookies(null)
        } catch (t: Throwable) {
            logException(6, t)
        }
    }
}

fun setCookies() {
    log("setCookies called")

    // Seeded with a default so that index 0 exists when it is overwritten below.
    val envs = mutableListOf("dorderio.com")

    try {
        // If a URL is malformed, the hosts gathered so far are kept. The first entry falls back to
        // "dorderio.com". Any other error is rethrown.
        envs[0] = URL(ApiHeaders.BASE_HTTPS_URL).host
        if (isDorderioApp) {
            val weBrandHost = URL(ApiHeaders.WE_BRAND_URL).host
            envs.add(weBrandHost)
            envs.add("editor.$weBrandHost")
        }
        logDebug("Set cookies for environments: ${envs.joinToString()}")
    } catch (e: Throwable) {
        when (e) {
            is MalformedURLException -> logException(4, e)
            else -> throw e
        }
    }

    // Pending cookies are flushed before the new values are written.
    val cookieManager = CookieManager.getInstance().apply {
        flush()
        setAcceptCookie(true)
    }

    // Every host gets the same set. For example, a WE_BRAND_URL host "b.com" adds "b.com" and
    // "editor.b.com", giving three hosts with six or seven cookies each, depending on whether
    // flavour is empty.
    for (env in envs) {
        cookieManager.setCookie(env, "user_token=$userToken")
        cookieManager.setCookie(env, "user_hash=$userHash")
        cookieManager.setCookie(env, "app_name=$appName")
        if (flavour.isNotEmpty())
            cookieManager.setCookie(env, "flavour=$flavour")
        cookieManager.setCookie(env, "ver=4.6.3")
        cookieManager.setCookie(env, "mobile=android")
        cookieManager.setCookie(env, "locale=${userLocale.normalizeLanguage()}")
    }
}

/*
 * Wraps a Crashlytics instance that is fetched only inside initialize. Until initialize runs, log,
 * recordException and setUserInfo do nothing, because they use safe calls on a null field.
 * initialize decides whether collection is on, and after a crash shows a toast and queues a
 * feedback form through Dorderio.activityCallback.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.core.util.normalizeLanguage
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal
import logging.logDebug
import logs.debug
import analytics.Analytics

object CrashReporter {

    private var crashlytics: FirebaseCrashlytics? = null

    val customKeys = mutableSetOf<String>()

    fun initialize(ctx: Context, lastSessionCrashed: Boolean) {
        // && binds tighter than ||, so a debug build is always off. In a release build, collection
        // is on when consent was given or ctx.debug is false.
        val enabled = !isDebugBuild && OneSignal.userProvidedPrivacyConsent() || !(isDebugBuild || ctx.debug)

        if (crashlytics == null)
            crashlytics = FirebaseCrashlytics.getInstance()

        with (crashlytics!!) {
            setCrashlyticsCollectionEnabled(enabled)

            if (enabled)
                checkForUnsentReports()

            // Both the caller's flag and Crashlytics' own crash record must be true. The callback
            // is set only if no other callback already holds it.
            if (lastSessionCrashed && didCrashOnPreviousExecution()) {
                Analytics.logEvent("App start after crash", "red")
                ctx.showContextToastRes(R.string.something_went_terribly_wrong_please_open_the_app_and_help_us_help_you)
                if (Dorderio.activityCallback != null)
                    CrashReporter.log("doOnLogin already used for something else - need to handle this")
                else
                    Dorderio.activityCallback = { showFeedbackForm(it, Support.CRASH) }
            }
        }
    }

    fun log(message: String) {
        crashlytics?.log(message)
    }

    fun recordException(t: Throwable) {
        crashlytics?.recordException(t)
    }

    fun setUserInfo(uid: String?) {
        try {
            // Built as language_country, preferring languageCode and preSignInCountryCode and
            // falling back to userLocale for each part.
            val locale = "${languageCode ?: userLocale.normalizeLanguage()}_${preSignInCountryCode ?: userLocale.country}"

            // A null or empty uid is reported as "dummy".
            crashlytics?.setUserId(uid?.takeIf { it.isNotEmpty() } ?: "dummy")
            crashlytics?.setCustomKey("locale", locale)

            logDebug("Crashlytics set uid: $uid, locale: $locale")
        } catch (t: Throwable) {
            recordException(t)
        }
    }

}

package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import logging.logException
import org.jetbrains.anko.intentFor

// How the app goes on after its intro: whether a session exists, and the sign-in it needs.

/**
 * True when requests to the server can carry credentials: both halves of them ([userToken],
 * [userHash]) are stored.
 */
val canUseAuthenticatedApi: Boolean
    get() = userToken.isNotEmpty() && userHash.isNotEmpty()

/** True when the app can't be used without an account: guests are not let in ([isGuestAllowed]) */
val isSignInRequired: Boolean
    get() = !isGuestAllowed

/**
 * True when the intro shows its two extra pages (six in all): in the apps whose intro ends with the
 * sign-in and a final page of their own (the flyer and brand-kit apps).
 */
val hasExtraIntroPages: Boolean
    get() = isFlyerApp || isBrandKitApp

/** The sign-in screen, opened for [reason] ("Sign up", "Guest" …, kept in "argSignInReason") */
fun signInIntent(context: Context, reason: String): Intent =
    context.intentFor<LandingActivity>("argSignInReason" to reason)

/** Brings the app in line with the configuration just fetched: it checks whether it must be updated ([Dorderio.checkForUpdates]) */
fun Activity.updateAppState() = Dorderio.checkForUpdates(this)

/**
 * Gives the web views the cookies of the session now in force ([setCookies]); with [clearFirst] the
 * cookies of an earlier session are dropped first.
 */
fun updateCookies(clearFirst: Boolean) {
    if (clearFirst) {
        try {
            CookieManager.getInstance().removeAllCookies(null)
        } catch (t: Throwable) {
            logException(t)
        }
    }
    setCookies()
}

package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorderio.flyers.R
import logging.logWarning

/*
 * Opening the family's other apps (at a screen of theirs, with a link, or at their store page when
 * they are not installed) and inviting friends to install them.
 */

/**
 * The link that opens [path] (for example `tab/import_pdf` or `downgrade`) in any app of the
 * family: `<scheme>://app/<user id>/<path>` when [withUserId] and someone is signed in, so that the
 * other app checks it is signed in to the same account (and asks to sign in otherwise), else
 * `<scheme>://open/<path>`. The scheme is the one every app of the family answers to.
 */
fun Context.appLinkUri(path: String, withUserId: Boolean): Uri {
    val scheme = getString(R.string.app_scheme_any_app)
    val user = userId().takeIf { withUserId && it.isNotEmpty() }

    return Uri.parse(if (user != null) "$scheme://app/$user/${path.removePrefix("/")}" else "$scheme://open/${path.removePrefix("/")}")
}

/** Starts [intent] when an app on the device takes it; false when none does. */
private fun Context.startIfHandled(intent: Intent): Boolean {
    if (this !is Activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        logWarning("No app opens $intent")
        false
    }
}

/**
 * Opens [path] (see [appLinkUri]) in the app installed as [packageName]; when it is not installed
 * (or too old to know the link), opens the store page of [storePackageName] instead, with
 * [installReferrer] as the install's referrer.
 */
fun Context.openAppDeepLink(
    packageName: String,
    storePackageName: String = packageName,
    path: String,
    withUserId: Boolean = true,
    installReferrer: String? = null
) {
    val intent = Intent(Intent.ACTION_VIEW, appLinkUri(path, withUserId)).setPackage(packageName)

    if (intent.resolveActivity(packageManager) == null || !startIfHandled(intent))
        openAppInStore(storePackageName, installReferrer)
}

/** Opens [path] in [app], or its store page when it is not installed; see [Context.openAppDeepLink]. */
fun openAppAtPath(context: Context, app: App, path: String, withUserId: Boolean = true) =
    context.openAppDeepLink(app.appPackageName(), app.packageName, path, withUserId)

/**
 * Opens [app]: at [path] when one is given (see [Context.openAppDeepLink]), else at its start
 * screen; when it is not installed, its store page, with [installReferrer] as the install's
 * referrer.
 */
fun Context.openApp(app: App, path: String? = null, installReferrer: String? = null) {
    if (path != null)
        return openAppDeepLink(app.appPackageName(), app.packageName, path, true, installReferrer)

    val launch = packageManager.getLaunchIntentForPackage(app.appPackageName())

    if (launch == null || !startIfHandled(launch))
        openAppInStore(app.packageName, installReferrer)
}

/**
 * Opens [url] in [app] (a story shared to the story platform, for example); its store page when it
 * is not installed.
 */
fun Context.openInApp(app: App, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.appPackageName())

    if (intent.resolveActivity(packageManager) == null || !startIfHandled(intent))
        openAppInStore(app.packageName)
}

/** Lets the user pick an app to send [text] with, [subject] as the subject where the app has one. */
fun Context.shareText(subject: String, text: CharSequence) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, text)

    startIfHandled(Intent.createChooser(send, getString(R.string.share)))
}

/** Invites a friend to install [app]: shares its name and store link through the app the user picks. */
fun Context.shareInvite(app: App) {
    val name = app.label

    shareText(name, "$name: https://play.google.com/store/apps/details?id=${app.packageName}")
}

@file:JvmName("UtilsKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import logging.logWarning

/*
 * The store pages of this app and of the family's other apps: to install an app, to update this
 * one, or to rate it when the in-app review can't be shown.
 */

/**
 * Opens the store page of the app installed as [packageName]: in the store app (`market://`), or
 * in the browser when no store app is installed. [referrer], when given, goes along as the install
 * referrer's `utm_source`, so the store can tell where the install came from.
 */
fun Context.openAppInStore(packageName: String, referrer: String? = null) {
    val query = "id=$packageName" + if (referrer != null) "&referrer=" + Uri.encode("utm_source=$referrer") else ""

    for (page in listOf("market://details?$query", "https://play.google.com/store/apps/details?$query")) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(page))
        // Started from a service or the application, the store needs a task of its own
        if (this !is Activity)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            startActivity(intent)
            return
        } catch (e: ActivityNotFoundException) {
            logWarning("No app opens $page")
        }
    }
}

/** Opens the store page of the app installed as [packageName]; see [Context.openAppInStore]. */
fun openAppInStore(context: Context, packageName: String) = context.openAppInStore(packageName)

/**
 * Opens this app's own store page: to update it, or to rate it when the in-app review could not
 * be shown.
 */
fun Context.openStoreListing() = openAppInStore(packageName)

/**
 * Opens the store page of [packageName] for Java callers, which pass the Kotlin default-argument
 * mask along: bit 1 of [defaults] (or a null [packageName]) means this app's own page, as
 * `openStorePage(this, null, 1)` on the forced-update screen asks.
 */
fun openStorePage(activity: Activity, packageName: String?, defaults: Int) {
    if (packageName == null || defaults and 1 != 0)
        activity.openStoreListing()
    else
        activity.openAppInStore(packageName)
}

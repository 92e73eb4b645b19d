package com.dorderio.app.utilities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import logging.logWarning

/**
 * Opens the store's page where the user manages the subscriptions bought in this app (to cancel
 * them): in the store app, or in the browser when there is none.
 */
fun Context.openSubscriptionsInStore() {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=$packageName"))
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        logWarning("No app opens the store's subscriptions")
    }
}

/**
 * Opens the store's page of the subscription [product] bought in this app, where the user
 * manages it (fixes its payment, cancels it): in the store app, or in the browser when there is none.
 */
fun openSubscriptionInStore(context: Context, product: String) {
    val page = "https://play.google.com/store/account/subscriptions?sku=${Uri.encode(product)}&package=${context.packageName}"
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
    } catch (e: ActivityNotFoundException) {
        logWarning("No app opens the store's subscription $product")
    }
}

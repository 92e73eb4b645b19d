package com.dorderio.app.utilities

import android.app.Activity
import androidx.core.os.bundleOf
import analytics.Analytics
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.iToast
import com.dorderio.flyers.R

// What the create (template catalogue) screens ask of their activity.

/**
 * Loads the marketplace items licensed to the signed-in user into the cache (see
 * [BrandKitContext.load], which fetches the licences while none are cached), so the catalogue can
 * tell what the user owns even while the store is not connected. [callback] hears whether it
 * worked; without an activity it hears no.
 */
fun Activity?.showLicenses(callback: ((Boolean) -> Unit)?) {
    val activity = this
    if (activity == null || !isLoggedIn) {
        callback?.invoke(false)
        return
    }
    BrandKitContext.USER_ASSETS.load(activity) { success -> callback?.invoke(success) }
}

/**
 * Opens the screen where the company's formats are ordered and chosen (FORMAT_ORDER), with
 * [extras] as its arguments (such as "argFormatToOpen"), for the result [requestCode], when the
 * signed-in user administers the company they work in ([isCompanyAdmin]). Anyone else is refused:
 * [onRefused] runs, or without it the user is told the format could not be opened.
 */
fun Activity.startProFormatOrderIfAdmin(requestCode: Int, extras: Array<Pair<String, Any?>>, onRefused: (() -> Unit)?) {
    if (isLoggedIn && isCompanyAdmin) {
        val intent = Screen.FORMAT_ORDER.toIntent()
            .setClass(this, ContainerActivity::class.java)
            .putExtra("item", bundleOf(*extras))
        startActivityForResult(intent, requestCode)
    } else if (onRefused != null) {
        onRefused()
    } else {
        iToast(this, R.string.could_not_open_format)
    }
}

/** Records that the screen of this activity came back into view ("Screen resumed", with the activity's name). */
fun Activity.onResumeEvent() =
    Analytics.logEvent("Screen resumed", mapOf("activity" to javaClass.simpleName))

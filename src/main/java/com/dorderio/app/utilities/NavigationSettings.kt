package com.dorderio.app.utilities

import android.app.Activity
import androidx.core.view.ViewCompat
import com.dorderio.app.Dorderio
import common.put

/*
 * What the main screens show of the app's navigation, as the remote configuration sets it for
 * this app (its `navigation` object), and what the signed-in user may do there.
 */

/** The remote configuration's `navigation` settings; null when it has none. */
private val navigationConfig get() = Dorderio.appConfig?.optJSONObject("navigation")

/** True when the app shows no bottom navigation (`navigation.hide_bottom_navigation`). */
val hidesBottomNavigation: Boolean
    get() = navigationConfig?.optBoolean("hide_bottom_navigation", false) == true

/** True when the app shows no Create tab (`navigation.hide_create_tab`). */
val hidesCreateTab: Boolean
    get() = navigationConfig?.optBoolean("hide_create_tab", false) == true

/** True when the app offers no templates to start from (`navigation.hide_templates`). */
val hidesTemplates: Boolean
    get() = navigationConfig?.optBoolean("hide_templates", false) == true

/**
 * True when the company the user works in has taken from them the making of new designs (their
 * membership's `function_create_design` is false): the lists offer no add button.
 */
val isOptOut: Boolean
    get() = !memberPermissions.getBooleanOrTrue("function_create_design")

/** The user-preferences key of [measurementSyncTime]. */
const val MEASUREMENT_SYNC_TIME_KEY = "prefsKeyMeasurementSyncTime"

/**
 * When the user last changed the paper measurement unit on this device (ms), while that change
 * still has to reach the server with the company settings; 0 when there is none.
 */
var measurementSyncTime: Long
    get() = userPrefs.getLong(MEASUREMENT_SYNC_TIME_KEY, 0L)
    set(value) {
        userPrefs.put(MEASUREMENT_SYNC_TIME_KEY, value)
    }

/**
 * Has the window's insets applied again, after a screen transition changed the padding they give
 * the content.
 */
fun Activity.resetTransitionOverscanInsets() {
    window?.decorView?.let { ViewCompat.requestApplyInsets(it) }
}

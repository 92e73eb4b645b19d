@file:JvmName("ResourcesKt")
@file:JvmMultifileClass

package resources

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.core.view.ViewCompat
import common.defaultPrefs
import helpers.hideKeyboard

/*
 * Calls that the Java screens make through ResourcesKt: the receiver comes first, and a mask of
 * the arguments left at their defaults comes last (bit 0 for the first argument after the
 * receiver, bit 1 for the next).
 */

/** The elevation of a raised app bar, as the material app bar has it by default. */
private const val APP_BAR_ELEVATION_DP = 4f

/** The preference that counts the redirects to the free version. */
private const val FREE_VERSION_REDIRECT_COUNT = "freeVersionRedirectCount"

/**
 * Raises [view] (an app bar) to the app bar elevation when [elevated], else lays it flat;
 * [elevated] is true when bit 0 of [mask] is set.
 */
fun applyElevation(view: View, elevated: Boolean, mask: Int) {
    val raised = if (mask and 1 != 0) true else elevated
    ViewCompat.setElevation(view, if (raised) dp(APP_BAR_ELEVATION_DP) else 0f)
}

/**
 * Makes [view] (an app bar or toolbar) see-through, flat and without background when
 * [transparent]; else gives it back the raised app bar elevation.
 */
fun applyTransparency(view: View, transparent: Boolean) {
    if (transparent) {
        view.setBackgroundColor(Color.TRANSPARENT)
        ViewCompat.setElevation(view, 0f)
    } else {
        ViewCompat.setElevation(view, dp(APP_BAR_ELEVATION_DP))
    }
}

/**
 * Hides the soft keyboard of [view], or of [activity] when bit 0 of [mask] is set (the view left
 * at its default) or the view is null.
 */
@JvmName("hideKeyboard\$default")
fun hideKeyboardWithDefaults(activity: Activity, view: View?, mask: Int) {
    if (mask and 1 != 0 || view == null)
        activity.hideKeyboard()
    else
        view.hideKeyboard()
}

/**
 * How many times the user was taken to the free version from its offer; the offer's
 * notification shows only until the first time.
 */
var freeVersionRedirectCount: Int
    get() = defaultPrefs().getInt(FREE_VERSION_REDIRECT_COUNT, 0)
    set(value) = defaultPrefs().edit().putInt(FREE_VERSION_REDIRECT_COUNT, value).apply()

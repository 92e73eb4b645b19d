package com.dorderio.app.utilities

import android.app.Activity
import common.getStringSet as stringSet
import org.json.JSONObject

// What the stored account state lets the signed-in user do with the designs of their lists. Both
// checks read only what the app stored from the store and the user-details fetch; nothing else lets them pass.

/**
 * True when the signed-in user's subscription is on account hold (its payment failed, so the
 * user preference "prefsKeyAccountHoldOrderIds" lists its orders): opening a design for
 * editing is then blocked, and the upgrade opens on [activity] (when given) so the user can fix
 * the payment.
 */
fun blockedByLimits(activity: Activity?): Boolean {
    val onHold = userPrefs.stringSet("prefsKeyAccountHoldOrderIds").isNotEmpty()
    if (onHold)
        activity.openUpgrade("Account hold")
    return onHold
}

/**
 * True when a design whose restrictions are [restrictions] may be printed: the stored plan grants
 * print, a pro-only tool ([hasProAccess]), the restrictions allow it (`function_print_file`,
 * allowed when they don't say) and the user's membership grants it ([isFeatureEnabled]). Not
 * allowed otherwise.
 */
fun allowsPrinting(restrictions: JSONObject?): Boolean =
    hasProAccess && restrictions.getBooleanOrTrue("function_print_file") && isFeatureEnabled("function_print_file")

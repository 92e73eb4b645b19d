/*
 * Dialog listener that sends an analytics event saying the user ignored the account hold warning.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import analytics.Analytics

val IGNORE_ACCOUNT_HOLD_WARNING: (DialogInterface) -> Unit = {
    Analytics.track("User ignored account hold warning")
}

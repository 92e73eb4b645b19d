package com.dorderio.app.utilities

import android.content.Context

/** How long after a notifications check another one is skipped, unless asked for (ms). */
const val NOTIFICATIONS_CHECK_INTERVAL = 30_000L

/** When the notifications were last checked ([checkForNewNotifications]); 0 before the first check. */
@Volatile
var lastNotificationsCheck = 0L

/**
 * Asks the server for the user's notifications, which tell what became of a PDF import under way
 * ([checkPdfImport]); [callback] hears whether they brought a new import status. A check within
 * [NOTIFICATIONS_CHECK_INTERVAL] of the last one is skipped (answering false) unless
 * [ignoreLastCheck]; without a context nothing is checked.
 */
fun Context?.checkForNewNotifications(ignoreLastCheck: Boolean = false, callback: (new: Boolean) -> Unit) {
    val now = System.currentTimeMillis()
    if (this == null || !ignoreLastCheck && now - lastNotificationsCheck < NOTIFICATIONS_CHECK_INTERVAL) {
        callback(false)
        return
    }
    lastNotificationsCheck = now
    checkPdfImport(this, true, callback)
}

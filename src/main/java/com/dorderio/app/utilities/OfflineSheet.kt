package com.dorderio.app.utilities

import android.app.Activity

/**
 * True when the device is offline: the user is then told to check the connection (see
 * [showConnectionError]) and the caller leaves its network work for later. False when online, and
 * without an activity, so the caller goes on.
 */
fun Activity?.isOfflineSheetVisibleElseShowOthers(): Boolean {
    val activity = this ?: return false
    if (isOnline(activity))
        return false
    if (!activity.isFinishing)
        showConnectionError(activity)
    return true
}

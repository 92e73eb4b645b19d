/*
 * Callback that requests the current OneSignal tags and hands them to the notifications
 * OneSignalCallbacks handler.
 */
package com.dorderio.app.utilities

import com.onesignal.OneSignal
import notifications.OneSignalCallbacks as OneSignalCallback

val PROCESS_LOGIN_INFO_CALLBACK: () -> Unit = {
    OneSignal.getTags(OneSignalCallback)
}

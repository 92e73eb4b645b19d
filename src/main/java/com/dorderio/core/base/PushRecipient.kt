package com.dorderio.core.base

import com.google.firebase.FirebaseApp
import resources.appContext

/**
 * The address at Firebase Cloud Messaging of this app's own messages, `<sender>@fcm.googleapis.com`:
 * the app's sender id when Firebase is set up in this process, else the application id. A message
 * the app rebuilds from a received one is addressed to it when it has no recipient of its own and
 * the device's token is not at hand.
 */
fun defaultMessageRecipient(): String {
    val senderId = try {
        FirebaseApp.getInstance().options.gcmSenderId
    } catch (e: IllegalStateException) {
        // No FirebaseApp in this process
        null
    }

    return "${senderId?.takeIf { it.isNotEmpty() } ?: appContext.packageName}@fcm.googleapis.com"
}

@file:JvmName("PushIdsKt")

package com.dorderio.app.utilities

import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OneSignal

/*
 * The ids under which the push services reach this device. The server learns them with the
 * sign-in (`push_token`, `onesignal`), so that it can send the user's notifications here.
 */

/**
 * The Firebase Cloud Messaging token of this device, when Firebase has one at hand; null while it
 * is still being fetched, when fetching it failed, or when Firebase is not set up in this process.
 * It never waits: a caller that needs it fetches it (`FirebaseMessaging.getInstance().token`).
 */
val firebaseToken: String?
    @JvmName("firebaseTokenValue") get() = try {
        FirebaseMessaging.getInstance().token.takeIf { it.isComplete && it.isSuccessful }?.result?.takeIf { it.isNotEmpty() }
    } catch (e: IllegalStateException) {
        // No FirebaseApp in this process
        null
    }

/** The Firebase Cloud Messaging token of this device; see [firebaseToken]. */
fun getFirebaseToken(): String? = firebaseToken

/** The OneSignal player id of this device, null until OneSignal has registered it. */
val oneSignalId: String?
    @JvmName("oneSignalIdValue") get() = OneSignal.getDeviceState()?.userId?.takeIf { it.isNotEmpty() }

/** The OneSignal player id of this device; see [oneSignalId]. */
fun getOneSignalId(): String? = oneSignalId

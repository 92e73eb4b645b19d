/*
 * Registers the device's push identifiers with the backend by sending a login request that carries
 * the OneSignal id and the Firebase token along with any stored credential. The default method
 * runs only while the stored flag exists and is false. It sets the flag once both identifiers are
 * sent and the reply is OK; until then it stays attached as a OneSignal subscription observer, so
 * a later subscription change can try again. It backs off when the signed-in user differs from
 * userId, or when a silent sign-in still holds the shared latch.
 */
package com.dorderio.app

import android.content.Context
import config.ConfigLoader as ApiHeaders
import common.defaultPrefs
import common.getBoolean
import common.getString
import common.put as setBoolean
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.signInLatch
import com.dorderio.app.network.signInLock
import com.dorderio.app.utilities.createAppInfoJson
import com.dorderio.app.utilities.getFirebaseToken
import com.dorderio.app.utilities.getHashedPassword
import com.dorderio.app.utilities.getOneSignalId
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.toRequestBody
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import logging.Logger2 as Logger
import java.net.HttpURLConnection.HTTP_OK

interface SubscriptionObserver : OSSubscriptionObserver {

    /**
     * Compared against getUserId() both before the request and in its success callback, and any
     * mismatch stops registration.
     */
    val userId: String?

    fun setExternalUserId(externalUserId: String)

    fun onEventMainThread(event: Event)

    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges)

    /**
     * The defaults read the current identifiers at each call, and a caller can pass a fresh token
     * in their place.
     */
    fun silentSignInAfterPushSubscription(firebaseToken: String? = getFirebaseToken(), oneSignalId: String? = getOneSignalId()) {
        // An absent key counts as nothing pending: like a flag that is already true, it leads to
        // the final else, which removes the observer.
        if (defaultPrefs().contains("prefsKeyPushRegistered") && !defaultPrefs().getBoolean("prefsKeyPushRegistered")) {
            if (firebaseToken == null) {
                Logger.debug("Fetch Firebase token and register on server")

                // With no token yet, one is fetched asynchronously and passed to
                // onFirebaseTokenReceived. A failed task is dropped here without a retry.
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener {
                        if (it.isSuccessful)
                            onFirebaseTokenReceived(it.exception, it.result)
                    }
            } else {
                Logger.debug("Wait for push subscription and register on server")

                // Passes the current user id to setExternalUserId before any of the checks below.
                setExternalUserId(getUserId())

                if (userId != getUserId()) {
                    Logger.debug("Logged out or user changed, cancelling push subscription")
                } else if (synchronized(signInLock) { signInLatch.count } > 0) {
                    // A positive latch count, read under signInLock, means a silent sign-in is
                    // still running, so this pass stops and the observer is removed.
                    Logger.debug("Silent sign in in progress, cancelling push subscription")

                    OneSignal.removeSubscriptionObserver(this)
                } else if (oneSignalId != null || firebaseToken.isNotEmpty()) {
                    // Either identifier is enough to send a request. A null OneSignal id together
                    // with an empty token falls through to the last branch, which only waits.
                    Logger.debug("Registering push subscription")

                    val googleToken = defaultPrefs().getString("userProfileKeyGoogleToken")
                    val facebookToken = defaultPrefs().getString("userProfileKeyFacebookToken")
                    val authId = defaultPrefs().getString("auth_id")
                    val userEmail = defaultPrefs().getString("user_email")
                    val pw = getHashedPassword()

                    // Set to false when no credential is stored. This skips the request below but
                    // still allows the observer to be registered afterwards.
                    var authentic = true

                    createAppInfoJson().apply {
                        if (oneSignalId != null)
                            put("onesignal", oneSignalId)

                        if (firebaseToken.isNotEmpty()) {
                            put("push_token", firebaseToken)
                        }
                        // Credentials are taken in order: Google token, then Facebook token, then
                        // hashed password with email. Only the first non-empty one is sent.
                        if (googleToken.isNotEmpty()) {
                            put("auth_type", "google")
                            put("auth_token", googleToken)
                            if (authId.isNotEmpty())
                                put("auth_id", authId)
                            if (userEmail.isNotEmpty())
                                put("email", userEmail)
                        } else if (facebookToken.isNotEmpty()) {
                            put("auth_type", "facebook")
                            put("auth_token", facebookToken)
                            if (authId.isNotEmpty())
                                put("auth_id", authId)
                            if (userEmail.isNotEmpty())
                                put("email", userEmail)
                        } else if (pw.isNotEmpty()) {
                            put("email", userEmail)
                            put("password", pw)
                        } else {
                            Logger.error(Exception("User has no authentication data"))
                            authentic = false
                        }
                    }.let { loginParams ->
                        if (authentic) {
                            // The implementer is passed as the Context only when it is one;
                            // otherwise null is passed.
                            FirestarterK((this as? Context), "business/users/login", loginParams.toRequestBody(), ApiHeaders.apiBaseUrl, true,
                                success = {
                                    if (userId != getUserId()) {
                                        Logger.debug("Logged out or user changed, cancelling push subscription")
                                    } else if (it.body != null && it.statusCode == HTTP_OK) {
                                        // Worked case: with a OneSignal id present and an empty
                                        // token, an OK reply leaves the flag false, so the next
                                        // call sends the request again.
                                        if (oneSignalId != null && firebaseToken.isNotEmpty()) {
                                            Logger.debug("Successfully registered push subscription!")
                                            defaultPrefs().setBoolean("prefsKeyPushRegistered", true)
                                        } else if (oneSignalId == null)
                                            Logger.info("Successfully registered push subscription! But OneSignal token still missing")
                                        else
                                            Logger.info("Successfully registered push subscription! But Firebase token still missing")
                                    } else {
                                        Logger.info("Failed to register push subscription, ${it.statusCode}")
                                    }
                                }
                            )
                        }
                    }

                    // Runs right after the asynchronous request is queued, whatever its outcome. A
                    // missing OneSignal id keeps the observer attached, so the id's arrival can
                    // start another pass.
                    if (oneSignalId == null) {
                        Logger.debug("Waiting for push subscription")

                        OneSignal.addSubscriptionObserver(this)
                    }
                } else {
                    Logger.debug("Waiting for push subscription")

                    OneSignal.addSubscriptionObserver(this)
                }
            }
        } else
            OneSignal.removeSubscriptionObserver(this)
    }
}

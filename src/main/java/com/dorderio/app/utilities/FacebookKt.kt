/*
 * Wraps Facebook login for activities and fragments: a caller asks for read permissions, and the
 * code answers from the current access token, refreshes an expired token and checks again, or
 * registers a login callback on the shared LoginManager and starts a login. The login's activity
 * result must then be handed to the same CallbackManager through forwardFbActivityResult or
 * handleActivityResult, and unregisterFbCallback detaches that manager again. Graph API responses
 * are checked with handleGraphError, and their data array is mapped with mapDataTo.
 */
@file:JvmName("FacebookKt")

package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.fragment.app.Fragment
import com.dorderio.core.util.iToast as showContextToast
import com.dorderio.app.utilities.mapJsonObjectsTo as mapObjectsTo
import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import com.dorderio.app.utilities.toastRequestProcessingError
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import helpers.LoginCallback
import helpers.TokenRefreshCallback
import logging.Logger2
import org.json.JSONObject

/**
 * Reads the SDK's current access token on each call, so callers see a token set by a later login
 * or refresh.
 */
fun currentToken(): AccessToken? = AccessToken.getCurrentAccessToken()

/** The Facebook token of the signed-in user, null when none; see [currentToken]. */
val currentToken: AccessToken?
    get() = currentToken()

/**
 * The receiver is the requested set and the argument is the granted set. The result is true only
 * when both are non-null and every requested permission other than public_profile is granted. For
 * example, requested [public_profile, email] with granted [email] gives true, and a null granted
 * set gives false.
 */
fun Collection<String>?.hasPermissions(permissions: Collection<String>?) =
        this != null && permissions != null &&
                filter { it != "public_profile" } // The default permission, doesn't count
                        .all { permissions.contains(it) }

fun Activity.ensureFbReadPermissions(callbacks: CallbackManager, permissions: Collection<String>, callback: (Collection<String>?) -> Unit, login: () -> Unit) {
    try {
        val result: Collection<String>? = currentToken()?.permissions

        // A live token with every permission answers at once, and an expired one is refreshed so
        // RefreshFbTokenCallback can re-run this check. Anything else, including no token or a
        // live token that lacks permissions, falls through to login.
        if (currentToken()?.isExpired == false && permissions.hasPermissions(result))
            callback(result)
        else if (currentToken()?.isExpired == true)
            AccessToken.refreshCurrentAccessTokenAsync(
                TokenRefreshCallback(RefreshFbTokenCallback(this, callbacks, permissions, callback, login))
            )
        else {
            // The callback is registered before login() so that the login result reaches
            // LoginCallback once it is forwarded to callbacks.
            LoginManager.getInstance().registerCallback(callbacks, LoginCallback(this, callback))

            login()
        }
    } catch (e: Exception) {
        Logger2.report(e)
        showRequestProcessingError()
    }
}

/**
 * Logs a failed Graph API response and tells the user about it, using the error's own message when it has one.
 * @return True if the response has an error, false otherwise.
 */
fun GraphResponse.handleGraphError(activity: Activity?) =
        error?.let { error ->
            val errorMessage = error.errorUserMessage ?: error.errorRecoveryMessage

            // Errors that carry a user-facing message are logged at WARN, and all others at ERROR.
            Logger2.log(
                if (errorMessage != null) Log.WARN else Log.ERROR,
                Exception("Facebook Graph API failed: $rawResponse")
            )

            if (errorMessage != null)
                activity?.showContextToast(errorMessage)
            else
                activity.toastRequestProcessingError()

            true
        } ?: false

fun <R, C : MutableCollection<in R>> GraphResponse.mapDataTo(destination: C, transform: (JSONObject) -> R): C {
    jsonObject?.optJSONArray("data").mapObjectsTo(destination, transform)
    return destination
}

fun Activity.performWithFbReadPermissions(callbacks: CallbackManager, permissions: Collection<String>, callback: (Collection<String>?) -> Unit) {
    ensureFbReadPermissions(callbacks, permissions, callback) {
        LoginManager.getInstance().logInWithReadPermissions(this, permissions)
    }
}

fun Fragment.performWithFbReadPermissions(callbacks: CallbackManager, permissions: Collection<String>, callback: (Collection<String>?) -> Unit) {
    val activity = requireActivity()
    // requireActivity throws if the fragment is detached, which happens before the try in
    // ensureFbReadPermissions; the login itself starts from the fragment.
    activity.ensureFbReadPermissions(callbacks, permissions, callback, FragmentReadPermissionsRequest(this, permissions))
}

/**
 * Returns the caught throwable instead of throwing it; null callbacks or a clean forward give
 * null.
 */
fun forwardFbActivityResult(callbacks: CallbackManager?, requestCode: Int, resultCode: Int, data: Intent?): Throwable? {
    var error: Throwable? = null
    if (callbacks != null)
        try {
            callbacks.onActivityResult(requestCode, resultCode, data)
        } catch (t: Throwable) {
            Logger2.log(Log.WARN, t)
            error = t
        }
    return error
}

/**
 * Hands an activity result to these Facebook callbacks; see [forwardFbActivityResult]. Java calls it
 * as FacebookKt.handleActivityResult(callbacks, requestCode, resultCode, data).
 */
fun CallbackManager?.handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Throwable? =
        forwardFbActivityResult(this, requestCode, resultCode, data)

fun unregisterFbCallback(callbacks: CallbackManager?): Throwable? {
    var error: Throwable? = null
    if (callbacks != null)
        try {
            LoginManager.getInstance().unregisterCallback(callbacks)
        } catch (t: Throwable) {
            Logger2.log(Log.WARN, t)
            error = t
        }
    return error
}

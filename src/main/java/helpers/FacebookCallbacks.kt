@file:JvmName("FacebookCallbacksKt")

package helpers

import android.app.Activity
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import logging.logWarning

/*
 * The answers of the Facebook SDK, handed to the app's plain functions.
 */

/**
 * Hands the outcome of a Facebook sign-in started from [activity] to [callback]: the permissions
 * the user has granted (all of them, not only those of this request), or null when the sign-in
 * was cancelled or failed (a failure is logged). Nothing is handed over once [activity] is
 * finishing or destroyed.
 */
class LoginCallback(
    private val activity: Activity,
    private val callback: (Collection<String>?) -> Unit
) : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) = deliver(result.accessToken.permissions)

    override fun onCancel() = deliver(null)

    override fun onError(error: FacebookException) {
        logWarning(Exception("Facebook sign-in failed", error))
        deliver(null)
    }

    private fun deliver(permissions: Collection<String>?) {
        if (!activity.isFinishing && !activity.isDestroyed)
            callback(permissions)
    }
}

/**
 * Hands the outcome of refreshing the current Facebook token to [callback]: the refreshed token,
 * or null when refreshing it failed (the failure is logged).
 */
class TokenRefreshCallback(private val callback: (AccessToken?) -> Unit) : AccessToken.AccessTokenRefreshCallback {

    override fun OnTokenRefreshed(accessToken: AccessToken?) = callback(accessToken)

    override fun OnTokenRefreshFailed(exception: FacebookException?) {
        logWarning(Exception("Refreshing the Facebook token failed", exception))
        callback(null)
    }
}

package com.dorderio.app.utilities

import android.content.Context
import api.AnyApiResponse as ApiResponse

/**
 * Saves [details] to the signed-in user's account, with the new [email] where given ([updateUser]),
 * under the names the setup screens give the callbacks: the first of [failure] and [onSuccess]
 * that is given gets every answer first and tells whether it dealt with a failure (else the
 * "request failed" toast shows); after a success the first of [success] and [onFinish] runs.
 */
fun Context.updateUserDetailsWithDefaults(
    vararg details: Pair<String, String?>,
    email: String? = null,
    failure: ((ApiResponse) -> Boolean)? = null,
    onSuccess: ((ApiResponse) -> Boolean)? = null,
    success: (() -> Unit)? = null,
    onFinish: (() -> Unit)? = null
) {
    val handler = failure ?: onSuccess
    val done = success ?: onFinish

    updateUser(
        *details,
        email = email,
        onError = { response -> handler?.invoke(response) == true },
        onSuccess = { response ->
            handler?.invoke(response)
            done?.invoke()
        }
    )
}

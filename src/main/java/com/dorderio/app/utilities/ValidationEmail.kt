package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import config.ConfigLoader
import org.json.JSONObject

/** Where the server is asked to send the signed-in user the message that validates their e-mail address */
private const val VALIDATION_EMAIL_ENDPOINT = "business/users/me/validation-email"

/**
 * Asks the server to send the signed-in user the message that validates their e-mail address
 * again; [callback], when given, hears whether it was sent. A guest has nothing to validate, so
 * for one nothing is sent and the answer is no.
 */
fun Context.resendValidationEmail(callback: ((success: Boolean) -> Unit)?) {
    if (!isLoggedIn) {
        callback?.invoke(false)
        return
    }

    FirestarterK<Any>(this, VALIDATION_EMAIL_ENDPOINT, JSONObject().toRequestBody(), ConfigLoader.apiUrl(), method = MethodType.POST) { response ->
        callback?.invoke(response.success)
    }
}

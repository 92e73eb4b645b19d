package com.dorderio.app.utilities

import android.content.Context
import api.AnyApiResponse as ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import config.ConfigLoader
import org.json.JSONArray
import org.json.JSONObject
import security.passwordHash

/**
 * Saves the signed-in user's account (`PUT business/users/me`): the [details] (type to content:
 * `"first_name" to "Ann"` …) and, where given, the new [email], the new [password] (the server
 * checks [currentPassword] first), the display [name] and the URL of the profile picture
 * [photoUrl]. The record the server answers with is stored ([updateUserFromJson]). A failed answer
 * goes to [onError], which tells whether it dealt with it (else the "request failed" toast shows);
 * after a success [onSuccess] runs.
 */
fun Context.updateUser(
    vararg details: Pair<String, String?>,
    email: String? = null,
    password: String? = null,
    currentPassword: String? = null,
    name: String? = null,
    photoUrl: String? = null,
    onError: ((ApiResponse) -> Boolean)? = null,
    onSuccess: ((ApiResponse) -> Unit)? = null
) {
    val context = this

    fun fail(response: ApiResponse) {
        if (onError?.invoke(response) != true)
            context.toastRequestProcessingError()
    }

    if (!isLoggedIn) {
        fail(ApiResponse(null, 401))
        return
    }

    val body = JSONObject().put("details", JSONArray().apply {
        for ((type, content) in details)
            put(JSONObject().put("type", type).put("content", content.orEmpty()))
    })
    email?.let { body.put("email", it) }
    password?.let { body.put("password", passwordHash(it)) }
    currentPassword?.let { body.put("current_password", passwordHash(it)) }
    name?.let { body.put("nickname", it) }
    photoUrl?.let { body.put("profile_picture", it) }

    FirestarterK<Any>(this, USER_DETAILS_ENDPOINT, body.toRequestBody(), ConfigLoader.apiUrl(), method = MethodType.PUT) { response ->
        val user = response.data as? JSONObject
        if (response.success && user != null) {
            context.updateUserFromJson(user)
            onSuccess?.invoke(response)
        } else
            fail(response)
    }
}

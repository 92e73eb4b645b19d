@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.content.Context
import android.webkit.CookieManager
import analytics.Analytics
import api.AnyApiResponse
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.core.base.RecyclerConfig
import common.defaultPrefs
import common.getBoolean
import common.put
import common.remove
import logging.logException
import org.json.JSONException
import org.json.JSONObject
import security.passwordHash
import java.io.File

// Signing in and out: what the app keeps from the server's sign-in and registration replies, and
// what it drops again.
//
// The reply of `POST business/users/login` and of `POST business/users` is the user's record (as
// `GET business/users/me` sends it: `id`, `email`, `nickname`, `validated`, `roles`, `flavours`,
// `plans_expiration`, `email_token`, `details[{type, content}]` …) plus the session: `token` and
// `hash` (the credentials of every later request), `first_login` (true for an account made by
// this request) and `companies` (the companies list, as `GET brand/companies` sends it).

/**
 * Takes the reply of a sign-in or registration ([response], see above): stores the session and
 * who signed in, the user's record (details, plans, roles …, as a user-details fetch would) and
 * their companies, and sets the session cookies for the web views. A reply for another user than
 * the one before drops what was kept for that one. [interactive] is false for the silent sign-in
 * that renews an expired session. Returns true when the account was just made (`first_login`).
 *
 * @throws JSONException when the reply lacks the credentials or the user's id.
 */
fun Context.processLoginResponse(response: JSONObject, interactive: Boolean = true): Boolean {
    val token = response.getString("token")
    val hash = response.getString("hash")
    val id = response.get("id").toString()
    if (token.isEmpty() || hash.isEmpty() || id.isEmpty() || id == "0")
        throw JSONException("Sign-in reply without credentials")

    if (id != userId()) {
        resetSession(false)
        Cache.clearCaches(false)
    }
    com.dorderio.app.utilities.userId = id
    userToken = token
    userHash = hash
    isGuestMode = false
    response.optString("email").takeIf { it.isNotEmpty() }?.let { defaultPrefs().put(USER_EMAIL_KEY, it) }

    response.optJSONArray("companies")?.let { storeCompanies(it) }
    if (activeCompanyId == 0L || userCompanies.isNotEmpty() && userCompanies.none { it.id == activeCompanyId })
        setActiveCompany(userCompanies.firstOrNull { it.id == defaultCompanyId }?.id ?: userCompanies.firstOrNull()?.id ?: defaultCompanyId)

    // The user's record, as the user-details fetch stores it
    UserDetailsCallback(
        this, USER_DETAILS_ENDPOINT, false, id, applicationContext, userPrefs, activeCompanyId.toInt(), false, false,
        wasValidated = defaultPrefs().getBoolean("validated"),
        wasLocked = !isPremium,
        isUnlocked = { isPremium },
        callback = null,
        fromSilentSignIn = !interactive,
        onFailure = null
    ).invoke(AnyApiResponse(response, 200))

    setCookies()
    Analytics.setUserId(id)
    return response.optBoolean("first_login")
}

/**
 * Takes the reply of a registration or sign-in made on the register screen ([info], see
 * [processLoginResponse]) and keeps the [password] the user typed, in the form the app sends it
 * ([passwordHash]), for signing in again on its own. After a [registration], the [languageCode]
 * and [countryCode] the user chose become the app's, and the new user starts on the set-up of a
 * new account. [showProgressInPlacards] is the register screen's wish that the placeholders show
 * progress while the new account's first data loads; the main screen shows its own. Returns true
 * for a new account.
 */
fun processLoginInfo(
    context: Context,
    info: JSONObject,
    password: String?,
    registration: Boolean = false,
    showProgressInPlacards: Boolean = false,
    languageCode: String? = null,
    countryCode: String? = null
): Boolean {
    val newUser = context.processLoginResponse(info, interactive = true) || registration
    if (!password.isNullOrEmpty())
        com.dorderio.app.utilities.password = passwordHash(password)

    if (registration) {
        languageCode?.takeIf { it.isNotEmpty() }?.let { defaultPrefs().put("language_code", it) }
        countryCode?.takeIf { it.isNotEmpty() }?.let { defaultPrefs().put("country_id", it) }
        userPrefs.put("prefsKeyNew", true)
        Analytics.logEvent("Sign up", mapOf("provider" to "email"))
    }

    PROCESS_LOGIN_INFO_CALLBACK()
    return newUser
}

/**
 * Ends the session: drops the credentials, who was signed in, their roles, permissions and
 * companies. With [full] (signing out) the choice to go on as a guest and the Google and Facebook
 * sign-ins go too; the e-mail address and password stay, for the sign-in page to offer. The ages
 * of the lists' data go as well, so the lists the caches no longer hold are fetched again.
 */
fun resetSession(full: Boolean) {
    val prefs = defaultPrefs()
    RecyclerConfig.dataHandler = RecyclerConfig.MemoryDataHandler()
    userToken = ""
    userHash = ""
    userId = ""
    for (key in listOf(MEMBER_PERMISSIONS_KEY, ROLES_KEY, "validated", "email_token", "member_id"))
        prefs.remove(key)
    clearStoredCompanies()

    if (full) {
        isGuestMode = false
        for (key in listOf("userProfileKeyGoogleToken", "userProfileKeyFacebookToken", "auth_id"))
            prefs.remove(key)
    }
}

/**
 * Drops the session of a sign-in that could not be completed, with the session cookies the web
 * views hold, so the app is signed out again.
 */
fun clearCookies(context: Context?) {
    resetSession(false)
    try {
        CookieManager.getInstance().apply {
            removeAllCookies(null)
            flush()
        }
    } catch (t: Throwable) {
        logException(t)
    }
}

/** Drops the session of a sign-in that could not be completed; see [clearCookies]. */
@JvmName("clearCookiesOf")
fun Context?.clearCookies() = clearCookies(this)

/**
 * Deletes what the signed-out user left on the device: the cached files, and when the account
 * itself is being deleted ([fromDelete]) also the files the app kept for them.
 */
fun Context.deleteFilesExcept2(fromDelete: Boolean) {
    fun File.deleteContents() = listFiles()?.forEach { it.deleteRecursively() }
    try {
        cacheDir.deleteContents()
        if (fromDelete) filesDir.deleteContents()
    } catch (t: Throwable) {
        logException(t)
    }
}

/**
 * True when this app lets people in without an account: the remote config's sign-in settings for
 * the app (`auth.<app>.guest`) allow it, which they do unless they say otherwise.
 */
val isGuestAllowed: Boolean
    get() = Dorderio.config.optJSONObject("auth")
        ?.optJSONObject(if (hasDorderioBranding) "dorderioFlyr" else appAuthKey)
        ?.optBoolean("guest", true) ?: true

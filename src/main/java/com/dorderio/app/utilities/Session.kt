@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import common.defaultPrefs
import common.getBoolean
import common.getString
import common.getStringSet
import common.put
import common.remove
import org.json.JSONArray
import security.passwordHash

// The session: who is signed in and the credentials every request carries. Sign-in stores them
// (processLoginResponse), sign-out clears them (resetSession); all of it lives in the default
// preferences, next to the user id of UserPrefs.kt.

/** The default-preferences key of the session token the server gave at sign-in. */
const val USER_TOKEN_KEY = "user_token"

/** The default-preferences key of the user's hash, the second half of the request credentials. */
const val USER_HASH_KEY = "user_hash"

/** The default-preferences key of the e-mail address the user signed in with. */
const val USER_EMAIL_KEY = "user_email"

/** The default-preferences key of the password as the app sends it (see [hashedPassword]). */
const val HASHED_PASSWORD_KEY = "userProfileKeyHashedPassword"

/** The default-preferences key under which builds before the hashed password kept the password itself. */
const val LEGACY_PASSWORD_KEY = "password"

/** The default-preferences key of the guest-mode flag (see [isGuestMode]). */
const val GUEST_MODE_KEY = "prefsKeyGuestMode"

/** The default-preferences key of the user's roles (`ROLE_PRO`, `ROLE_BUSINESS` …), as the server lists them. */
const val ROLES_KEY = "prefsKeyRoles"

/** The user-preferences key of the user's details, the server's `details[{type, content}]` array. */
const val USER_DETAILS_KEY = "prefsKeyDetails"

/**
 * The session token of the signed-in user ("" while nobody is signed in). With [userHash] it
 * authenticates every request: `Authorization: Basic base64(token:hash)` and the `user_token`
 * cookie.
 */
var userToken: String
    @JvmName("userTokenValue") get() = defaultPrefs().getString(USER_TOKEN_KEY)
    @JvmName("userTokenValue") set(value) {
        defaultPrefs().put(USER_TOKEN_KEY, value)
    }

/** The session token of the signed-in user; see [userToken]. */
fun getUserToken(): String = userToken

/** The hash of the signed-in user ("" while nobody is signed in); see [userToken]. */
var userHash: String
    @JvmName("userHashValue") get() = defaultPrefs().getString(USER_HASH_KEY)
    @JvmName("userHashValue") set(value) {
        defaultPrefs().put(USER_HASH_KEY, value)
    }

/** The hash of the signed-in user; see [userHash]. */
fun getUserHash(): String = userHash

/**
 * The password as the app sends it for an e-mail sign-in, kept so that the app can sign in again
 * on its own when the session expires (a 403). Sign-in with a typed password keeps its
 * [passwordHash]; builds before that kept the password itself under "password", which counts here
 * by its hash until the legacy port moves it over. "" when the user signed in otherwise (Google,
 * Facebook) or not at all.
 */
val hashedPassword: String
    @JvmName("hashedPasswordValue") get() = defaultPrefs().getString(HASHED_PASSWORD_KEY).ifEmpty {
        defaultPrefs().getString(LEGACY_PASSWORD_KEY).let { legacy -> if (legacy.isEmpty()) "" else passwordHash(legacy) }
    }

/** The password as the app sends it; see [hashedPassword]. */
fun getHashedPassword(): String = hashedPassword

/**
 * The stored sign-in password (see [hashedPassword]). Setting it stores the value as given, which
 * is what sign-in sends next time, and drops the pre-hash copy; "" removes it.
 */
var password: String
    get() = hashedPassword
    set(value) {
        val prefs = defaultPrefs()
        if (value.isEmpty()) prefs.remove(HASHED_PASSWORD_KEY) else prefs.put(HASHED_PASSWORD_KEY, value)
        prefs.remove(LEGACY_PASSWORD_KEY)
    }

/** The e-mail address the user signed in with, "" when unknown. */
fun getEmail(): String = defaultPrefs().getString(USER_EMAIL_KEY)

/**
 * True while a user is signed in: a user id and both halves of the credentials are stored.
 * False for a guest.
 */
val isLoggedIn: Boolean
    @JvmName("isLoggedInValue") get() = userId.isNotEmpty() && userToken.isNotEmpty() && userHash.isNotEmpty()

/** True while a user is signed in; see [isLoggedIn]. */
fun isLoggedIn(): Boolean = isLoggedIn

/**
 * True when the user chose to go on without an account ("continue as guest") and has not signed
 * in since: the app then opens on its main screen instead of the sign-in page.
 */
var isGuestMode: Boolean
    @JvmName("isGuestModeValue") get() = !isLoggedIn && defaultPrefs().getBoolean(GUEST_MODE_KEY)
    @JvmName("setGuestModeValue") set(value) {
        if (value) defaultPrefs().put(GUEST_MODE_KEY, true) else defaultPrefs().remove(GUEST_MODE_KEY)
    }

/** True when the user goes on as a guest; see [isGuestMode]. */
fun isGuestMode(): Boolean = isGuestMode

/**
 * True while the app is used without an account, in guest mode ([isGuestMode]). Requests then go
 * without credentials, a 403 signs nobody in again, and the screens offer to sign in where they
 * would show an account's settings.
 */
val isOfflineMode: Boolean
    @JvmName("isOfflineModeValue") get() = isGuestMode

/** True while the app is used without an account; see [isOfflineMode]. */
fun isOfflineMode(): Boolean = isOfflineMode

/** True while the app has a session to work in: a signed-in user or a guest. */
val hasSession: Boolean
    @JvmName("hasSessionValue") get() = isLoggedIn || isGuestMode

/** True while the app has a session to work in; see [hasSession]. */
fun hasSession(): Boolean = hasSession

/** The roles the server gave the signed-in user (`ROLE_PRO`, `ROLE_BUSINESS` …); empty for a guest. */
val userRoles: Set<String>
    get() = if (isLoggedIn) defaultPrefs().getStringSet(ROLES_KEY) else emptySet()

/**
 * Groups the objects of this array by their [keyField] value, collecting their [valueField]
 * values in order: `[{type: "email", content: "a@b.c"}]` gives `{email: [a@b.c]}`. Objects without
 * a key are skipped.
 */
fun JSONArray.toMultiMap(keyField: String, valueField: String): Map<String, Collection<String>> {
    val map = LinkedHashMap<String, MutableList<String>>()
    for (i in 0 until length()) {
        val item = optJSONObject(i) ?: continue
        val key = item.optString(keyField)
        if (key.isNotEmpty()) map.getOrPut(key) { ArrayList() } += item.optString(valueField)
    }
    return map
}

/** The signed-in user's stored details by type (`first_name`, `email` …); empty for a guest. */
val storedUserDetails: Map<String, Collection<String>>
    get() {
        val json = if (userId.isNotEmpty()) userPrefs.getString(USER_DETAILS_KEY) else ""
        return if (json.isEmpty()) emptyMap() else try {
            JSONArray(json).toMultiMap("type", "content")
        } catch (e: Exception) {
            emptyMap()
        }
    }

/**
 * The signed-in user's first name: the `first_name` detail, else the first word of the stored user
 * name; "" for a guest.
 */
fun getUserFirstName(): String =
    storedUserDetails["first_name"]?.firstOrNull { it.isNotBlank() }?.trim()
        ?: if (isLoggedIn) defaultPrefs().getString("username").trim().substringBefore(' ') else ""

/** The signed-in user's first name; see [getUserFirstName]. */
val userFirstName: String
    @JvmName("userFirstNameValue") get() = getUserFirstName()

/**
 * A first and a last name joined by one space; an empty part is left out, so ("Ann", "") gives
 * "Ann".
 */
fun fullName(firstName: String?, lastName: String?): String =
    listOfNotNull(firstName?.trim(), lastName?.trim()).filter { it.isNotEmpty() }.joinToString(" ")

/** True when this text is an e-mail address: a name, an "@" and a domain with a dot. */
val String.isValidEmail: Boolean
    @JvmName("isValidEmailValue") get() = isValidEmail(this)

/** True when this text is an e-mail address; see [isValidEmail]. */
@JvmName("isValidEmailText")
fun String.isValidEmail(): Boolean = isValidEmail(this)

/** True when [email] is an e-mail address: a name, an "@" and a domain with a dot. */
fun isValidEmail(email: CharSequence?): Boolean =
    email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

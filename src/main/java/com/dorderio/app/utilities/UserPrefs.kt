@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import analytics.Analytics
import android.content.SharedPreferences
import common.PrefsProvider
import common.defaultPrefs
import common.getLong
import common.getString
import common.put
import resources.appContext

/** The default-preferences key of the signed-in user's id ("" while nobody is signed in). */
const val USER_ID_KEY = "userProfileKeyUserId"

/** The default-preferences key of the id of the company the user works in. */
const val ACTIVE_COMPANY_KEY = "prefsKeyActiveCompany"

/**
 * The id of the signed-in user, "" while nobody is signed in (the guest). Sign-in stores it and
 * sign-out clears it; it selects [userPrefs].
 */
var userId: String
    @JvmName("userIdValue") get() = defaultPrefs().getString(USER_ID_KEY)
    @JvmName("userIdValue") set(value) {
        defaultPrefs().put(USER_ID_KEY, value)
    }

/** The id of the signed-in user, "" while nobody is signed in. */
fun userId(): String = userId

/** The id of the signed-in user, "" while nobody is signed in. */
fun getUserId(): String = userId

/** The preferences of the signed-in user (the guest's before sign-in), kept apart per user. */
fun userPrefs(): SharedPreferences = PrefsProvider.getPrefs(appContext, userId)

/** The preferences of the signed-in user; see [userPrefs]. */
val userPrefs: SharedPreferences
    @JvmName("userPrefsValue") get() = userPrefs()

/** The preferences of the signed-in user; see [userPrefs]. */
fun getUserPrefs(): SharedPreferences = userPrefs()

/** The preferences of the signed-in user, as Java's `UsageKt.getPrefs()` reads them; see [userPrefs]. */
val prefs: SharedPreferences
    get() = userPrefs()

/** The preferences of the signed-in user; see [userPrefs]. */
@JvmName("getPrefsOfUser")
fun getPrefs(): SharedPreferences = userPrefs()

/** An editor of the signed-in user's preferences; see [userPrefs]. */
fun getPreferencesEditor(): SharedPreferences.Editor = userPrefs().edit()

/** The id of the company the user works in, 0 when none is chosen yet. */
val activeCompanyId: Long
    @JvmName("activeCompanyIdValue") get() = defaultPrefs().getLong(ACTIVE_COMPANY_KEY)

/** The id of the company the user works in, 0 when none is chosen yet. */
fun getActiveCompanyId(): Long = activeCompanyId

/**
 * The id of the company the user works in, 0 when none is chosen yet; see [activeCompanyId]
 * (this package's files call it by this name).
 */
fun currentCompanyId(): Long = activeCompanyId

/**
 * The id of the app's own company (the one the server also knows as "dorderio"), which users
 * work in when there is no other company to choose.
 */
val defaultCompanyId: Long
    get() = 1L

/** The id of the app's own company; see [defaultCompanyId]. */
fun defaultCompanyId(): Long = defaultCompanyId

/**
 * The id of the company the user works in, as text for paths and keys; while none is chosen (a
 * guest), the key of the shared catalogue, [DEFAULT_COMPANY_KEY].
 */
val activeCompanyIdString: String
    get() = if (activeCompanyId != 0L) activeCompanyId.toString() else DEFAULT_COMPANY_KEY

/** The id of the company the user works in, as text. */
fun activeCompanyIdString(): String = activeCompanyIdString

/** The id of the company the user works in, as text. */
@JvmName("activeCompanyIdText")
fun getActiveCompanyIdString(): String = activeCompanyIdString

/** Records the event [name] with [params] through [Analytics]. */
fun sendAnalyticsEventWithDefaults(name: String, params: Map<String, Any?>? = null) = Analytics.logEvent(name, params)

/** The Java call shape `sendAnalyticsEventWithDefaults$default(name, params, a, b, mask)`. */
@JvmName("sendAnalyticsEventWithDefaults\$default")
fun sendAnalyticsEventWithDefaultsFromJava(name: String, params: Map<String, Any?>?, first: Any?, second: Any?, mask: Int) =
    Analytics.logEvent(name, params)

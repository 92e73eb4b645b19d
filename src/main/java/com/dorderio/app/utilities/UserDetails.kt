@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import api.AnyApiResponse as ApiResponse
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.Event
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.nameLowerCase
import common.defaultPrefs
import common.getBoolean
import common.put
import config.ConfigLoader
import org.json.JSONArray
import org.json.JSONObject

// The signed-in user's details and membership, read from and written to the server
// (`GET|PUT business/users/me`, `GET brand/companies/{company}/memberships/me`). Their answers go
// through UserDetailsCallback, which stores the details, plans, roles and permissions that the
// session and plan checks read.

/** The user's own record: their details, plans and roles. */
const val USER_DETAILS_ENDPOINT = "business/users/me"

/** The user's own membership in [companyId]: their permissions and default unit there. */
fun membershipEndpoint(companyId: Long): String = "brand/companies/$companyId/memberships/me"

/** What the user-details callbacks receive: the details by type, as [toMultiMap] groups them. */
typealias UserDetailsMap = Map<String, Collection<String>>

/** The company whose membership counts for the signed-in user: the active one, else the app's own. */
private val membershipCompanyId: Long
    get() = activeCompanyId.takeIf { it != 0L } ?: defaultCompanyId

/**
 * Fetches the signed-in user's record, or with [fetchMembership] their membership in [companyId]
 * (with [fetchingMemberPermissions], the membership with its user nested, as when switching
 * companies), and stores what it holds. [callback] then gets the answer and the user's details by
 * type (null when the fetch failed), unless the fetch failed and [onFailure] is given, which gets
 * the answer instead. [clearCache] empties the in-memory caches first (the user changed);
 * [silent] marks the fetch that follows a silent sign-in. A guest has no details: [callback] gets
 * a 401 at once.
 */
fun Context.requestUserDetails(
    fetchMembership: Boolean = false,
    fetchingMemberPermissions: Boolean = false,
    companyId: Long = membershipCompanyId,
    clearCache: Boolean = false,
    silent: Boolean = false,
    onFailure: ((ApiResponse) -> Unit)? = null,
    callback: ((ApiResponse, UserDetailsMap?) -> Unit)? = null
) {
    val user = userId()
    if (!isLoggedIn) {
        val refused = ApiResponse(null, 401)
        onFailure?.invoke(refused) ?: callback?.invoke(refused, null)
        return
    }

    val endpoint = if (fetchMembership) membershipEndpoint(companyId) else USER_DETAILS_ENDPOINT
    val details: ((ApiResponse, Map<String, Any>?) -> Unit)? = callback?.let { done ->
        { response, map ->
            @Suppress("UNCHECKED_CAST")
            done(response, map as UserDetailsMap?)
        }
    }

    FirestarterK<Any>(
        this, endpoint, env = ConfigLoader.apiUrl(),
        callback = UserDetailsCallback(
            this, endpoint, fetchMembership, user, applicationContext, userPrefs, companyId.toInt(),
            fetchingMemberPermissions, clearCache,
            wasValidated = defaultPrefs().getBoolean("validated"),
            wasLocked = !isPremium,
            isUnlocked = { isPremium },
            callback = details,
            fromSilentSignIn = silent,
            onFailure = onFailure
        )
    )
}

/**
 * Fetches the signed-in user's record and then their membership in the company they work in, so
 * that details, plans, roles and permissions are all current. [onSuccess] gets the record's answer
 * and the details by type; [onError] gets the answer of a failed record fetch. The membership is
 * fetched again only with [forceRefresh] or when none is stored; its failure keeps the stored one.
 */
fun Context.fetchUserDetails(
    forceRefresh: Boolean = false,
    silent: Boolean = false,
    onError: ((ApiResponse) -> Unit)? = null,
    onSuccess: UserDetailsReceiver? = null
) {
    requestUserDetails(silent = silent, onFailure = { failure ->
        onError?.invoke(failure) ?: onSuccess?.onUserDetails(failure, null)
    }) { result, details ->
        if (!forceRefresh && defaultPrefs().contains(MEMBER_PERMISSIONS_KEY))
            onSuccess?.onUserDetails(result, details)
        else
            requestUserDetails(fetchMembership = true, silent = silent, onFailure = { onSuccess?.onUserDetails(result, details) }) { _, _ ->
                onSuccess?.onUserDetails(result, details)
            }
    }
}

/**
 * Fetches the signed-in user's details (see the other [fetchUserDetails]); [onDone] runs when the
 * fetch ends, whether or not it brought them (they are then in the cache).
 */
fun Context.fetchUserDetails(onDone: () -> Unit) = fetchUserDetails { _, _ -> onDone() }

/**
 * What [fetchUserDetails] answers: the user's record ([result]) and details by type ([details],
 * null when the fetch failed). A callback type of its own rather than a function type, so that a
 * caller that only waits for the fetch (a lambda without parameters) gets the other
 * [fetchUserDetails].
 */
fun interface UserDetailsReceiver {
    fun onUserDetails(result: ApiResponse, details: UserDetailsMap?)
}

/** Fetches the signed-in user's details for [context]; see [Context.fetchUserDetails]. */
fun fetchUserDetails(
    context: Context,
    onError: ((ApiResponse) -> Unit)? = null,
    onSuccess: ((ApiResponse, UserDetailsMap?) -> Unit)? = null
) = context.fetchUserDetails(onError = onError, onSuccess = onSuccess?.let { UserDetailsReceiver(it) })

/**
 * Runs [callback] with the signed-in user's details: at once when they are stored, else once a
 * fetch brings them (and only while this screen is active and the same user signed in). A failed
 * fetch goes to [onFailure], or a "request failed" toast without one.
 */
fun ToolbarActivity.withUserDetails(onFailure: ((Any?) -> Unit)? = null, callback: (Map<*, *>) -> Unit) {
    val stored = Cache.userDetails
    if (stored != null)
        callback(stored)
    else
        requestUserDetails(
            onFailure = WithUserDetailsFailure(this, userId(), onFailure),
            callback = WithUserDetailsSuccess(this, userId(), callback)
        )
}

/**
 * Saves [details] (type to content: `"company_name" to "Acme"` …) to the signed-in user's record
 * and stores the record the server answers with. The first of [onError], [onFailure], [onDone],
 * [onResponse], [resultOnUiThread] and [success] that is given gets every answer first and tells
 * whether it dealt with a failure; a failure it doesn't deal with shows the "request failed"
 * toast. After a success, the first of [onSuccess], [onComplete], [completion] and [callback] that
 * is given runs.
 */
fun Context.updateUserDetails(
    vararg details: Pair<String, String?>,
    onError: ((ApiResponse) -> Boolean)? = null,
    onFailure: ((ApiResponse) -> Boolean)? = null,
    onDone: ((ApiResponse) -> Boolean)? = null,
    onResponse: ((ApiResponse) -> Boolean)? = null,
    resultOnUiThread: ((ApiResponse) -> Boolean)? = null,
    success: ((ApiResponse) -> Boolean)? = null,
    onSuccess: ((ApiResponse) -> Unit)? = null,
    onComplete: ((ApiResponse) -> Unit)? = null,
    completion: ((ApiResponse) -> Unit)? = null,
    callback: ((ApiResponse) -> Unit)? = null
) {
    val handler = onError ?: onFailure ?: onDone ?: onResponse ?: resultOnUiThread ?: success
    val done = onSuccess ?: onComplete ?: completion ?: callback
    val context = this

    fun deliver(response: ApiResponse) {
        val handled = handler?.invoke(response) == true
        if (response.success)
            done?.invoke(response)
        else if (!handled)
            context.toastRequestProcessingError()
    }

    if (!isLoggedIn) {
        deliver(ApiResponse(null, 401))
        return
    }

    val body = JSONObject().put("details", JSONArray().apply {
        for ((type, content) in details)
            put(JSONObject().put("type", type).put("content", content.orEmpty()))
    })
    val endpoint = USER_DETAILS_ENDPOINT

    FirestarterK<Any>(
        this, endpoint, body.toRequestBody(), ConfigLoader.apiUrl(), method = MethodType.PUT,
        callback = UserDetailsCallback(
            this, endpoint, false, userId(), applicationContext, userPrefs, membershipCompanyId.toInt(), false, false,
            wasValidated = defaultPrefs().getBoolean("validated"),
            wasLocked = !isPremium,
            isUnlocked = { isPremium },
            callback = { response, _ -> deliver(response) },
            fromSilentSignIn = false,
            onFailure = { response -> deliver(response) }
        )
    )
}

/** Saves [details] to the signed-in user's record; see [Context.updateUserDetails]. */
@JvmName("updateUserDetailsList")
fun Context.updateUserDetails(
    details: Array<out Pair<String, String?>>,
    onError: ((ApiResponse) -> Boolean)? = null,
    onFailure: ((ApiResponse) -> Boolean)? = null,
    onDone: ((ApiResponse) -> Boolean)? = null,
    onResponse: ((ApiResponse) -> Boolean)? = null,
    resultOnUiThread: ((ApiResponse) -> Boolean)? = null,
    success: ((ApiResponse) -> Boolean)? = null,
    onSuccess: ((ApiResponse) -> Unit)? = null,
    onComplete: ((ApiResponse) -> Unit)? = null,
    completion: ((ApiResponse) -> Unit)? = null,
    callback: ((ApiResponse) -> Unit)? = null
) = updateUserDetails(
    *details, onError = onError, onFailure = onFailure, onDone = onDone, onResponse = onResponse,
    resultOnUiThread = resultOnUiThread, success = success, onSuccess = onSuccess, onComplete = onComplete,
    completion = completion, callback = callback
)

/** Saves [details] to the signed-in user's record for [context]; see [Context.updateUserDetails]. */
@JvmName("updateUserDetailsFor")
fun updateUserDetails(
    context: Context,
    vararg details: Pair<String, String?>,
    onError: ((ApiResponse) -> Boolean)? = null,
    onFailure: ((ApiResponse) -> Boolean)? = null,
    onDone: ((ApiResponse) -> Boolean)? = null,
    onResponse: ((ApiResponse) -> Boolean)? = null,
    resultOnUiThread: ((ApiResponse) -> Boolean)? = null,
    success: ((ApiResponse) -> Boolean)? = null,
    onSuccess: ((ApiResponse) -> Unit)? = null,
    onComplete: ((ApiResponse) -> Unit)? = null,
    completion: ((ApiResponse) -> Unit)? = null,
    callback: ((ApiResponse) -> Unit)? = null
) = context.updateUserDetails(
    *details, onError = onError, onFailure = onFailure, onDone = onDone, onResponse = onResponse,
    resultOnUiThread = resultOnUiThread, success = success, onSuccess = onSuccess, onComplete = onComplete,
    completion = completion, callback = callback
)

/**
 * Stores the roles of the user record [user] (`roles`), which the plan shown in the settings and
 * the business checks read.
 */
fun updateUserRoles(user: JSONObject) {
    val roles = user.optJSONArray("roles") ?: return
    defaultPrefs().put(ROLES_KEY, (0 until roles.length()).map { roles.optString(it) }.filter { it.isNotEmpty() }.toSet())
}

/** Fetches the signed-in user's record, which stores their roles, and tells [callback] whether that worked. */
fun Context?.updateUserRoles(callback: (Boolean) -> Unit) {
    val context = this ?: return callback(false)
    context.requestUserDetails(onFailure = { callback(false) }) { response, _ -> callback(response.success) }
}

/**
 * Stores what the user record [user] says about who the user is: the e-mail address they sign in
 * with and their name. With [notify] the screens showing the profile are told.
 */
fun Context.updateUserFromJson(user: JSONObject, notify: Boolean = true) {
    val details = user.optJSONArray("details")?.toMultiMap("type", "content").orEmpty()
    val email = user.optString("email").ifEmpty { details["email"]?.firstOrNull().orEmpty() }
    if (email.isNotEmpty()) defaultPrefs().put(USER_EMAIL_KEY, email)
    val name = fullName(details["first_name"]?.firstOrNull(), details["last_name"]?.firstOrNull())
        .ifEmpty { user.optString("nickname").trim() }
    if (name.isNotEmpty()) defaultPrefs().put("username", name)
    Dorderio.currentUser = user
    if (notify) Event("cmdNotifyProfileChanged").post(0L)
}

/** Tells the screens that the user just gained a plan (premium or more), so they unlock what it opens. */
fun notifyProUnlocked(context: Context?) {
    Event("cmdNotifyProUnlocked").post(0L)
}

/**
 * The answer to saving the default unit on the user's membership: once the server has it, the
 * unit is the user's ("paper_measure_unit" in their preferences).
 */
class MembershipUpdateCallback(
    private val outer: UserDetailsCallback,
    private val defaultUnit: UnitFilter
) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        if (response.body != null)
            userPrefs.put("paper_measure_unit", defaultUnit.nameLowerCase)
    }
}

/** Stores the user details [details] in [userPrefs] and applies them; see Cache.setUserDetails. */
fun Cache.updateSettings(details: JSONArray, userPrefs: SharedPreferences) = setUserDetails(details, userPrefs)

/** The signed-in user's stored details by type; see Cache.userDetails. */
val Cache.settingsMultiMap: UserDetailsMap?
    get() = userDetails

/**
 * What a company switch needs to carry on: the screen it started from, the company's [id], the
 * extras for the main screen it opens on success, and what to do when it fails (true once the
 * failure was shown, false when the user doesn't belong to the company any more).
 */
class ChangeCompanyContext(
    val context: Context,
    val id: Int,
    val params: Array<out Pair<String, Any?>>,
    val onFailure: ((Boolean) -> Unit)?
)

/**
 * Switches the signed-in user to company [companyId]: fetches their membership there and, once it
 * comes, makes it the active company and opens the main screen afresh with [params]. [onFailure]
 * is told when the switch fails (see [ChangeCompanyContext]).
 */
fun Context.changeCompany(companyId: Int, vararg params: Pair<String, Any?>, onFailure: ((Boolean) -> Unit)? = null) {
    val company = userCompanies.firstOrNull { it.id == companyId.toLong() }
        ?: Company(companyId.toLong(), companyId.toString(), "")
    requestUserDetails(
        fetchMembership = true,
        fetchingMemberPermissions = true,
        companyId = companyId.toLong(),
        callback = ChangeCompanyResultHandler(ChangeCompanyContext(this, companyId, params, onFailure), company)
    )
}

/*
 * Handles the response of a user-details or membership request by caching the JSON, then writing
 * plan expiry, flavours, unit filter, permissions and settings into userPrefs and the shared
 * Cache. fetchMembership and fetchingMemberPermissions pick the path: a membership-only fetch, a
 * permission fetch whose user sits under "user", or a plain details fetch. Global preferences,
 * OneSignal tags, role updates and the callback are touched only when userPrefs is prefs. A result
 * that is not a JSON object is logged and sent to onFailure, or to callback with null settings
 * when onFailure is absent.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import api.AnyApiResponse as ApiResponse
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.model.cacheEndpointResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.onesignal.OneSignal
import config.ConfigLoader
import logging.logError
import logging.logException
import com.dorderio.app.model.handleIncentive
import notifications.OneSignalCallbacks
import org.json.JSONObject
import common.defaultPrefs as globalPrefs
import common.put as putBoolean
import common.put as putInt
import common.put as putLong
import common.put as putString
import com.dorderio.app.utilities.userId as me
import com.dorderio.app.utilities.appKey as appPlanKey
import com.dorderio.app.utilities.appKey as flavorPlanKey
import com.dorderio.app.utilities.isAppFlavorSet as isFlavorPlanEnabled

class UserDetailsCallback(
    private val context: Context,
    private val endpoint: String,
    private val fetchMembership: Boolean,
    private val userId: String?,
    private val appContext: Context?,
    private val userPrefs: SharedPreferences,
    private val companyId: Int,
    private val fetchingMemberPermissions: Boolean,
    private val clearCache: Boolean,
    private val wasValidated: Boolean,
    private val wasLocked: Boolean,
    private val isUnlocked: () -> Boolean,
    private val callback: ((ApiResponse, Map<String, Any>?) -> Unit)?,
    private val fromSilentSignIn: Boolean,
    private val onFailure: ((ApiResponse) -> Unit)?
) : (ApiResponse) -> Unit {

    /**
     * Only a JSONObject payload counts as data; anything else, including null, goes to the failure
     * branch at the end.
     */
    override fun invoke(result: ApiResponse) {
        if (result.result is JSONObject) {
            val json = result.result as JSONObject

            cacheEndpointResult(ConfigLoader.baseUrl + endpoint, json)

            // Only a plain details fetch for the signed-in user refreshes the app-wide user, and
            // it does so with notify set to false.
            if (!fetchMembership && userId == me) {
                appContext?.updateUserFromJson(json, notify = false)
            }

            if (fetchMembership) {
                // optInt gives 0 when id is absent, and 0 then blocks the membership save below.
                val memberId = json.optInt("id")
                userPrefs.putInt("member_id", memberId)

                val paperMeasureUnit = json.optStringNull("paper_measure_unit")

                // A present unit is parsed by its upper-cased name, e.g. "inch" becomes
                // valueOf("INCH"); an unknown name is logged and falls back to the first constant.
                val unitFilter = if (paperMeasureUnit != null && paperMeasureUnit.isNotEmpty()) {
                    try {
                        // The raw string is saved before parsing, so even an unparseable value is
                        // stored.
                        userPrefs.putString("paper_measure_unit", paperMeasureUnit)
                        UnitFilter.valueOf(paperMeasureUnit.upperCaseLocaleIndependent)
                    } catch (t: Throwable) {
                        logException(t)
                        UnitFilter.values().first()
                    }
                } else {
                    logException(Exception("User membership missing paper_measure_unit"))

                    // With no unit sent, the first constant is used and, when the membership has
                    // an id, written back by PUT under its lower-case name;
                    // MembershipUpdateCallback receives this instance and that unit.
                    UnitFilter.values().first().also { unitFilter ->
                        // Save the default unit on the membership
                        if (memberId != 0) {
                            json.put("paper_measure_unit", unitFilter.nameLowerCase)

                            FirestarterK(
                                null,
                                "brand/companies/%1\$s/memberships/%2\$s".format(companyId, memberId),
                                json.toRequestBody(),
                                ConfigLoader.baseUrl,
                                method = MethodType.PUT,
                                callback = MembershipUpdateCallback(this, unitFilter)
                            )
                        }
                    }
                }

                Cache.unitFilter = unitFilter
            }

            // A membership-only fetch ends here: permissions are replaced, with an empty object
            // when missing, and the callback gets the cached settings map instead of parsed
            // details.
            if (fetchMembership && !fetchingMemberPermissions) {
                if (fetchMembership) Cache.memberPermissions = json.optJSONObject("permissions") ?: JSONObject()

                if (userPrefs == prefs) callback?.invoke(result, Cache.settingsMultiMap)
            } else {
                // Caches are cleared before the settings are rewritten, so the fresh details land
                // in emptied caches.
                if (clearCache) {
                    Cache.clearCaches(false)
                }

                val detailsContainer = when {
                    // Permission responses nest the user under "user"; if that key is absent,
                    // getJSONObject throws.
                    fetchingMemberPermissions -> {
                        if (userPrefs == prefs) {
                            Cache.memberPermissions = json.optJSONObject("permissions") ?: JSONObject()
                            // A missing contact_settings object or token stores an empty string.
                            globalPrefs().putString("email_token", json.optJSONObject("contact_settings")?.optString("token").orEmpty())
                        }

                        json.getJSONObject("user")
                    }
                    else -> {
                        // Stored as epoch milliseconds. "pro" wins, then "premium" or the flavor
                        // plan for isDorderioFlyr, else appPlanKey. A missing or unparseable date
                        // stores 0.
                        userPrefs.putLong("prefsKeySubscriptionExpiration", json.optJSONObject("plans_expiration")?.let { plansExpiration ->
                            userPrefs.putString("prefsKeySubscriptionsExpirationJson", plansExpiration.toString())

                            (plansExpiration.optStringNull("pro") ?: if (isDorderioFlyr) {
                                plansExpiration.optStringNull("premium")
                                    ?: if (isFlavorPlanEnabled) plansExpiration.optStringNull(flavorPlanKey) else null
                            } else
                                plansExpiration.optStringNull(appPlanKey))?.let { exp ->
                                try {
                                    DateSerialization.dateFormat.parse(exp)?.time
                                } catch (t: Throwable) {
                                    logException(t)
                                    null
                                }
                            } ?: 0L
                        } ?: 0L)
                        // A missing flavours array is stored as "[]", so this key is set on every
                        // details fetch.
                        userPrefs.putString("prefsKeyFlavors", json.optJSONArray("flavours")?.toString() ?: "[]")

                        // optString yields "" for a missing email_token, so the key is overwritten
                        // either way.
                        if (userPrefs == prefs) globalPrefs().putString("email_token", json.optString("email_token"))

                        json
                    }
                }

                // The nickname is trimmed before saving. If "details" is missing, getJSONArray
                // throws and everything below is skipped.
                if (detailsContainer.has("nickname") && userPrefs == prefs)
                    globalPrefs().putString("username", detailsContainer.getString("nickname").trim())
                val details = detailsContainer.getJSONArray("details")
                Cache.updateSettings(details, userPrefs)

                if (userPrefs == prefs) {
                    // Permission fetches skip tags, validation, roles and the unlock check; only
                    // details fetches run them.
                    if (!fetchingMemberPermissions) {
                        OneSignal.getTags(OneSignalCallbacks)

                        // validated is read from the top-level json with getBoolean, so a missing
                        // key throws here.
                        val validated = json.getBoolean("validated")
                        globalPrefs().putBoolean("validated", validated)

                        updateUserRoles(json)

                        // The incentive fires only on a change from wasValidated false to
                        // validated true.
                        if (!wasValidated && validated)
                            handleIncentive(Incentive.VALIDATE)

                        // isUnlocked is evaluated after the settings update above, so an unlock
                        // carried by this response is seen.
                        if (wasLocked && isUnlocked()) {
                            notifyProUnlocked(context)
                        }
                    }

                    // The callback gets the details array converted by toMultiMap on its "type"
                    // and "content" fields.
                    callback?.invoke(result, details.toMultiMap("type", "content"))
                }
            }
        } else {
            // A non-null payload that is not an object is logged as unexpected. A null payload is
            // logged only when a silent sign-in preceded this failed fetch, naming which fetch
            // failed.
            if (result.result != null) {
                logError(Exception("Weird result for $endpoint ${result.status}: ${result.result}"))
            } else if (fromSilentSignIn && !result.success) {
                val recipient = if (fetchingMemberPermissions) "member permission" else "user details"
                logException(Exception("Silent sign in worked but $recipient fetch failed with status: ${result.status}"))
            }

            // onFailure?.invoke returns Unit whenever onFailure is set, so the callback runs only
            // when no onFailure was given and userPrefs is prefs.
            if (onFailure?.invoke(result) == null && userPrefs == prefs)
                callback?.invoke(result, null)
        }
    }
}

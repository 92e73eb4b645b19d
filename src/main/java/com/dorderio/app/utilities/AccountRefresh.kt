package com.dorderio.app.utilities

import android.content.Context
import api.AnyApiResponse as ApiResponse

/*
 * Fetching again what the screens show of the signed-in user's account: their details and plans,
 * and the settings of their membership in the company they work in.
 */

/**
 * Fetches the signed-in user's details (with their plans and roles) again; [callback] gets
 * whether they came (false at once without a context). See [refreshUserStatus].
 */
fun Context?.fetchAccountData(callback: (success: Boolean) -> Unit) {
    if (this == null)
        return callback(false)
    refreshUserStatus(callback)
}

/**
 * Fetches the signed-in user's details again and gives [callback] whether they hold a plan of
 * this app now ([isSubscribed]); a failed fetch leaves the stored plans, which then answer.
 */
fun Context?.refreshSubscription(callback: (isSubscribed: Boolean) -> Unit) {
    if (this == null)
        return callback(isSubscribed)
    refreshUserStatus { callback(isSubscribed) }
}

/**
 * Fetches the settings of the signed-in user's membership in the company they work in (the paper
 * measurement unit, permissions …), which are stored as they come. [onSuccess] gets the answer and
 * the user's details, [onFailure] the answer of a failed fetch; [silent] shows no error.
 */
fun Context?.fetchCompanySettings(
    silent: Boolean = false,
    onFailure: ((ApiResponse) -> Unit)? = null,
    onSuccess: (ApiResponse, UserDetailsMap?) -> Unit
) {
    this?.requestUserDetails(fetchMembership = true, silent = silent, onFailure = onFailure, callback = onSuccess)
}

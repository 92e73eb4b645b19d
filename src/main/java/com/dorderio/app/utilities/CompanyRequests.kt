@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Company
import com.dorderio.app.network.FirestarterK
import config.ConfigLoader
import org.json.JSONArray

/** The companies list of the signed-in user. */
const val COMPANIES_ENDPOINT = "brand/companies"

/**
 * Stores the companies list [companies] the server answered with (an empty list when the answer
 * had no body) and gives it back. [sharedWorkspace] marks the fetch made for the shared workspaces
 * of the team screen, which reads them from the stored list as well.
 */
fun processCompaniesJson(companies: JSONArray?, sharedWorkspace: Boolean): JSONArray {
    storeCompanies(companies ?: JSONArray())
    return storedCompaniesJson
}

/**
 * Fetches the signed-in user's companies and stores them (see [storeCompanies]). [callback] gets
 * whether that worked, the HTTP status and the companies (null on failure). [single] asks for the
 * list the team screen needs for one shared workspace: there a 404 is a failure, while otherwise
 * it means the user belongs to no company yet.
 */
fun Context.fetchCompanies(single: Boolean = false, callback: (success: Boolean, status: Int, companies: List<Company>?) -> Unit) {
    FirestarterK<Any>(
        this, COMPANIES_ENDPOINT, env = ConfigLoader.apiUrl(),
        callback = CompaniesResponseHandler(single, { success, status, _ ->
            callback(success, status, if (success) userCompanies else null)
        }, COMPANIES_ENDPOINT)
    )
}

/** Fetches the signed-in user's companies for [context]; see [Context.fetchCompanies]. */
@JvmName("fetchCompaniesFor")
fun fetchCompanies(context: Context, single: Boolean = false, callback: (success: Boolean, status: Int, companies: List<Company>?) -> Unit) =
    context.fetchCompanies(single, callback)

/**
 * Fetches the formats of the company the user works in (its default formats), and tells
 * [callback] whether that worked (false at once without a context).
 */
fun Context?.fetchCompanyDefault(callback: ((Boolean) -> Unit)? = null) {
    if (this == null) return callback?.invoke(false) ?: Unit
    // The callers wait for Cache.formats, the format sections fetchFormats keeps
    fetchFormats(this, activeCompanyIdString) { success, _ -> callback?.invoke(success) }
}

package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Company

/**
 * Brings the shared workspaces the signed-in user belongs to up to date: they come with the
 * user's companies ([memberOfWorkspaces], [sharedWorkspaceId]), which are fetched again with
 * [refresh] or when none are known yet ([fetchCompanies]); [callback] gets whether that worked,
 * the answer's status and the companies.
 */
fun Context.fetchSharedWorkspaces(
    refresh: Boolean = false,
    callback: (success: Boolean, status: Int, companies: List<Company>?) -> Unit
) {
    if (!refresh && userCompanies.isNotEmpty())
        callback(true, 200, userCompanies)
    else
        fetchCompanies(callback = callback)
}

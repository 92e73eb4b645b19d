/*
 * Runs after a Facebook login with the granted permissions. If every required read permission is
 * present, it starts an asynchronous me/accounts request whose reply is handled by
 * FacebookPagesCallback. Otherwise it shows a toast and an alert and hides loading. host is
 * internal so that the callback can reach the same host.
 */
package com.dorderio.app.utilities

import android.os.Bundle
import android.view.View
import com.dorderio.core.util.alert as createAlertBuilderWithMessage
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R
import com.facebook.GraphRequest
import resources.getString as formatStringRes
import resources.getString as getStringRes

class FacebookReadPermissionsHandler(
    internal val host: SocialTargetsHost,
    private val readPermissions: Set<String>
) : Function1<Collection<String>, Unit> {
    override fun invoke(grantedPermissions: Collection<String>) {
        if (readPermissions.hasPermissions(grantedPermissions)) {
            host.loadingVisibility = View.VISIBLE

            // currentToken() is non-null asserted here. Its expiry in milliseconds is captured
            // once, so every page target carries the user token's expiry.
            val expires = currentToken()!!.expires.time
            val requestPages = GraphRequest.newGraphPathRequest(
                currentToken(),
                "me/accounts",
                FacebookPagesCallback(this, expires))

            requestPages.parameters = Bundle().apply {
                // One large page size fetches all pages in a single reply, and the fields match
                // exactly what the callback reads.
                putInt("limit", 5000)
                putString("fields", "access_token,tasks,name,picture.type(normal)")
            }

            // This returns at once with loading still visible; the callback later hides it or adds
            // targets.
            requestPages.executeAsync()
        } else {
            host.toolbarActivity()?.showContextToastRes(R.string.please_accept_all_the_requested_permissions_to_continue)

            host.toolbarActivity()?.createAlertBuilderWithMessage(
                formatStringRes(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile_etc_s1, App.FACEBOOK.displayName()),
                getStringRes(R.string.sorry)
            ) {
                positiveButton(android.R.string.ok) {}
                host.loadingVisibility = View.GONE
            }.showDialogWithContentDescriptionsDefaults()
        }
    }
}

/*
 * Handles the Graph API reply listing the pages a Facebook user manages, and keeps only pages
 * whose tasks include CREATE_CONTENT. Each kept page becomes a scheduler SocialTarget with the
 * page's own access token and the user-token expiry that FacebookReadPermissionsHandler passed in.
 * The raw reply is logged with tokens masked. Then the targets go to the owner's host, or an alert
 * explains why nothing could be added. The loading indicator is hidden here only on the error and
 * empty paths.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.core.util.alert as createAlertBuilderWithMessage
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import logging.logDebug
import com.dorderio.app.model.SocialTarget
import resources.getString as formatStringRes
import resources.getString as getStringRes

class FacebookPagesCallback(
    private val owner: FacebookReadPermissionsHandler,
    private val tokenExpiry: Long,
) : GraphRequest.Callback {
    override fun onCompleted(response: GraphResponse) {
        // Page access tokens are masked before the response is logged
        val loggableResponse = response.rawResponse
            ?.replace(Regex("\"access_token\"\\s*:\\s*\"[^\"]*\""), "\"access_token\":\"***\"")
        logDebug("Facebook scheduler page access: $loggableResponse")
        // A true result from handleGraphError skips all page parsing and only hides the loading
        // indicator.
        if (!response.handleGraphError(owner.host.toolbarActivity())) {
            val pages = ArrayList<SocialTarget>()
            // A missing data array leaves pages empty, which leads to the alert below rather than
            // to any failure.
            response.jsonObject?.optJSONArray("data")?.mapJsonObjectsTo(pages) {
                val id = it.getString("id")

                // Pages without a tasks array count as lacking permission, because the null
                // comparison yields false. For example, tasks ["ANALYZE","CREATE_CONTENT"] is kept
                // and ["ANALYZE"] is skipped.
                val hasScheduledPermission = it.optJSONArray("tasks")?.let { tasks ->
                    (0 until tasks.length()).map { index -> tasks.getString(index) }
                }?.contains("CREATE_CONTENT") == true

                if (hasScheduledPermission) {
                    // The name falls back to the page id, and the picture URL may be null.
                    // getString on access_token throws JSONException if a kept page lacks that
                    // field.
                    SocialTarget(
                        App.FACEBOOK,
                        id,
                        it.optString("name", id),
                        it.optJSONObject("picture")?.optJSONObject("data")?.optStringNullWithDefaults("url"),
                        accessToken = it.getString("access_token"),
                        expires = tokenExpiry,
                        scheduler = true
                    )
                } else
                    null
            }

            when {
                pages.isNotEmpty() -> owner.host.addTargets(pages)

                else -> owner.host.toolbarActivity()
                    ?.createAlertBuilderWithMessage(
                        formatStringRes(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile_etc_s1, App.FACEBOOK.displayName()),
                        getStringRes(R.string.sorry)
                    ) {
                        positiveButton(android.R.string.ok) {}
                        owner.host.loadingVisibility = View.GONE
                    }
                    .showDialogWithContentDescriptionsDefaults()
            }
        } else
            owner.host.loadingVisibility = View.GONE
    }
}

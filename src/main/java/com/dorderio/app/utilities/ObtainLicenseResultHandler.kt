/*
 * Handles the licence-lookup response. Assets from its "resources" array are built through
 * ObtainLicenseAssetsPurchased, added to the brand kit context with notification, and passed to
 * the callback on the UI thread. An empty or absent list ends in failure: when JSON is present, a
 * logged exception naming both endpoints and bodies leads to ObtainLicenseMissing; without JSON,
 * it leads to ObtainLicenseFailed.
 */
package com.dorderio.app.utilities

import logging.Logger2
import api.ApiResponse
import org.json.JSONObject
import com.dorderio.core.base.onUiThread

class ObtainLicenseResultHandler(
    val outer: ObtainLicense,
    val response: ApiResponse<*>,
    val addRequestAndResponse: (JSONObject) -> JSONObject?,
    val showFeedback: (String, Throwable) -> Unit
) : (ApiResponse<JSONObject>) -> Unit {
    override fun invoke(licenseResult: ApiResponse<JSONObject>) {
        val joResources = licenseResult.json?.getJSONArray("resources")
        // The list stays null when there is no array, so a missing array and an empty one both
        // reach the else branch.
        val resources = ArrayList<Any>()
                .takeIf { joResources != null }
                ?.also { resources ->
                    joResources?.mapJsonObjectsTo(resources, ObtainLicenseAssetsPurchased)
                }

        if (resources != null && resources.isNotEmpty()) {
            outer.brandKitContext.addAssets(resources, notify = true)

            onUiThread(outer.target) {
                outer.callback(outer.target, resources)
            }
        } else {
            if (licenseResult.json != null) {
                val e = Exception(
                    "Marketplace license ${outer.joPurchase.getString("one_off")} missing after payment/gateway/stripe/process ${response.endpoint} - ${response.json} ### business/marketplace/licences ${licenseResult.endpoint} - ${licenseResult.json}"
                )
                Logger2.logError(e)

                onUiThread(outer.target, ObtainLicenseMissing(this, "marketplace_license_missing_after_208", e))
            } else {
                onUiThread(outer.target, ObtainLicenseFailed(this))
            }
        }
    }
}

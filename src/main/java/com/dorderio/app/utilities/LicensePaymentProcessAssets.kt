/*
 * Defers a call to payment.processAssets with the captured licensed-asset map, asset list and
 * request parameters until invoked.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

class LicensePaymentProcessAssets(
    private val payment: LicensePayment,
    private val assetsByLicenseId: Map<*, *>?,
    private val assets: List<*>,
    private val joParams: JSONObject
) : () -> Unit {
    override fun invoke() {
        payment.processAssets(assetsByLicenseId, assets, joParams)
    }
}

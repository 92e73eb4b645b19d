/*
 * Passes a fixed list of licensed assets to the payment's license processing as free-or-purchased
 * items, with no purchasable item, when invoked.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable as LicensedAsset

private class ObtainLicensesBlock(private val payment: LicensePayment, private val licenseablesIncludedInUpsellOrPayableWithCredits: List<LicensedAsset>) {
    suspend operator fun invoke() {
        payment.processLicenses(
            purchasable = null,
            freeOrPurchased = licenseablesIncludedInUpsellOrPayableWithCredits
        )
    }
}

/*
 * Stores fetched SKU details on iab, then picks a product from a candidate list that is both
 * purchased and described. It processes that product's first matching purchase with those details.
 * With no match, andDo runs, or progress is hidden when andDo is null.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

class VerifyExistingPurchaseMatcher(
    private val iab: CreditsIab,
    private val andDo: (() -> Unit)?
) : (List<SkuDetails>, List<Purchase>) -> Unit {
    override fun invoke(
        skuDetailsList: List<SkuDetails>,
        purchases: List<Purchase>
    ) {
        iab.setProductDetails(skuDetailsList)

        // distinct keeps first occurrences, so a repeated ID holds its earliest position.
        val ordered = (iab.getCreditIds() + iab.resolveProductId("credits.3.discount.1") + iab.getProductIds() + "credits.3.discount.1").distinct()

        // The last listed product that was bought and has known details wins
        ordered.lastOrNull { productId ->
            purchases.any { productId in it.skus } &&
            skuDetailsList.any { it.sku == productId }
        }?.let { productId ->
            purchases.first { productId in it.skus }.let {
                iab.processPurchase(
                    it,
                    skuDetailsList.find { it.sku == productId }
                )
            }
        } ?: run {
            if (andDo != null)
                andDo.invoke()
            else
                iab.hideProgress()
        }
    }

}

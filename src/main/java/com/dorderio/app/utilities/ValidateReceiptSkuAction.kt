/*
 * Completes the purchase using its first SKU, or else the product details' SKU.
 */
package com.dorderio.app.utilities

class ValidateReceiptSkuAction(private val callback: ValidateReceiptCreditsCallback) : () -> Unit {
    override fun invoke() {
        with(callback.context) {
            iab.onPurchaseCompleted(purchase.skus.firstOrNull() ?: productDetails?.sku)
        }
    }
}

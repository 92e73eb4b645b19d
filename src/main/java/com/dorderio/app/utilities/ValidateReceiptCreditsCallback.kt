/*
 * Acts on the credit balance fetched after receipt validation. A rise over originalCredit consumes
 * the purchase and opens the reward screen. A known balance without a rise logs and shows a
 * contact dialog instead of completing.
 */
package com.dorderio.app.utilities

import billing.ConsumeCallback
import com.dorderio.app.activity.CreditRewardActivity
import logging.Logger2
import api.AnyApiResponse as ApiResponse
import org.jetbrains.anko.startActivity

class ValidateReceiptCreditsCallback(
    val context: ValidateReceiptContext,
    val response: ApiResponse
) : (Int?) -> Unit {
    override fun invoke(currentCredit: Int?) {
        // A null balance skips both branches and still completes.
        if (currentCredit != null && currentCredit > context.originalCredit) {
            context.iab.getBillingManager().consume(context.purchase, ConsumeCallback)

            val accountActivity = activityOf(context.iab)

            if (accountActivity != null)
                accountActivity.startActivity<CreditRewardActivity>()
        } else if (currentCredit != null) {
            Logger2.logException(Exception("No credit gained after buying credit pack, purchase was not consumed and will be auto refunded, WAS ${context.originalCredit}, IS $currentCredit"))
            activityOf(context.iab)?.showContactErrorDialog(error = "payment_issue_missing_credits", skuAction = ValidateReceiptSkuAction(this), consumeAction = ValidateReceiptConsumeAction(this))
            return
        }

        // Uses the purchase's first SKU, or else the product details' SKU, which may be null.
        context.iab.onPurchaseCompleted(context.purchase.skus.firstOrNull() ?: context.productDetails?.sku)
    }
}

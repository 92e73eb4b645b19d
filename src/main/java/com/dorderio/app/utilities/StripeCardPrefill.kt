/*
 * Handles the API reply that lists saved cards and hides the progress view first. When the card
 * number field is still empty, it picks the default_source card, or else the last card. If that
 * card has not expired, it fills the Stripe multiline widget with a masked number, the expiry and
 * a masked CVC. It then tags the widget and fields and selects card payment. Any exception is
 * logged, and the form keeps whatever was filled so far.
 */
package com.dorderio.app.utilities

import android.view.View
import android.widget.TextView
import api.ApiResponse
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.textString
import com.stripe.android.model.CardBrand
import logging.logException
import helpers.updateTextField
import com.dorderio.app.model.SavedCard
import org.json.JSONObject
import types.CardsTypeToken
import java.util.Calendar

class StripeCardPrefill(private val context: BuyResourcesCreditsContext) : (ApiResponse<JSONObject>) -> Unit {
    override fun invoke(response: ApiResponse<JSONObject>) {
        context.owner.progressView()?.setProgressVisibility(View.GONE)

        // Skips prefilling when the user has already typed a number, so typed input is never
        // overwritten.
        if (response.result != null && context.etCardNumber.textString().isEmpty()) {
            try {
                val cards = response.result.optJSONArray("cards")?.toString()
                    ?.deserializeWithDefaults<List<SavedCard>>(CardsTypeToken())
                val defaultSource = response.result.optStringNullWithDefaults("default_source")

                // Given cards [a,b,c], default "b" picks b, while default "x" or none picks c. An
                // empty or null list does nothing.
                cards?.let { list ->
                    defaultSource?.let { source -> list.firstOrNull { it.id() == source } }
                        ?: list.lastOrNull()
                }?.let { card ->
                    val brand = CardBrand.values().firstOrNull { card.brand()?.equals(it.displayName, true) == true }
                        ?: CardBrand.fromCode(card.brand())

                    // Calendar.MONTH is zero-based, hence the +1. In the same year, at current
                    // month 3, a card expiring in month 3 passes and one expiring in month 2
                    // fails.
                    if (Calendar.getInstance().run {
                            val year = get(Calendar.YEAR)
                            (year < card.expYear() || (year == card.expYear() && get(Calendar.MONTH) + 1 <= card.expMonth()))
                        }) {
                        // Inside the widget's apply block, context would resolve to the View's own
                        // context, so the prefill context is bound here first.
                        val context = this@StripeCardPrefill.context
                        context.cardMultilineWidget.apply {
                            context.etCardNumber.setShouldShowError(false)
                            context.etExpiry.setShouldShowError(false)
                            context.etCvc.setShouldShowError(false)
                            // Masked number grouped like the brand's card numbers, ending in the saved last digits
                            setCardNumber(when (brand) {
                                // The groups follow the card length: 4-6-5 for American Express,
                                // 4-6-4 for Diners Club and 4-4-4-4 otherwise.
                                CardBrand.AmericanExpress -> "•••• •••••• •${card.last4()}"
                                CardBrand.DinersClub -> "•••• •••••• ${card.last4()}"
                                else -> "•••• •••• •••• ${card.last4()}"
                            })

                            setExpiryDate(card.expMonth(), card.expYear())

                            // The number of CVC dots comes from the brand's first listed CVC
                            // length, so the mask follows the brand.
                            setCvcCode("•".repeat(brand.cvcLength.first()))

                            arrayOf<TextView>(context.etCardNumber, context.etExpiry, context.etCvc).forEach {
                                updateTextField(it)
                            }

                            // Error display is switched off again after the fields update, so the
                            // fields end without errors whatever the updates did.
                            context.etCardNumber.setShouldShowError(false)
                            context.etExpiry.setShouldShowError(false)
                            context.etCvc.setShouldShowError(false)
                            context.etCvc.clearFocus()

                            // Tag the widget with the saved card and the fields with their prefilled values
                            tag = card.id()
                            // The tags are read after updateTextField, so they hold the text
                            // exactly as the fields display it.
                            context.etCardNumber.tag = context.etCardNumber.textString()
                            context.etExpiry.tag = context.etExpiry.textString()
                            context.etCvc.tag = context.etCvc.textString()
                        }

                        // This runs only when a non-expired card was prefilled.
                        context.owner.selectPaymentMethod(PaymentMethod.CARD)
                    }
                }
            } catch (t: Throwable) {
                logException(5, t)
            }
        }
    }
}

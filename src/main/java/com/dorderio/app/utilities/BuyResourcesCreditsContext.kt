package com.dorderio.app.utilities

import com.stripe.android.view.CardMultilineWidget
import com.stripe.android.view.CardNumberEditText
import com.stripe.android.view.CvcEditText
import com.stripe.android.view.ExpiryDateEditText

/**
 * The card form of a licence payment screen ([owner]: the screen paying for stock media by credits
 * or card), as [StripeCardPrefill] fills it from the user's saved card: the form
 * ([cardMultilineWidget]) and its number, expiry and security code fields.
 */
class BuyResourcesCreditsContext(val owner: LicensePayment, val cardMultilineWidget: CardMultilineWidget) {

    /** The card number field of [cardMultilineWidget]. */
    val etCardNumber: CardNumberEditText get() = cardMultilineWidget.cardNumberEditText

    /** The expiry date field (MM/YY) of [cardMultilineWidget]. */
    val etExpiry: ExpiryDateEditText get() = cardMultilineWidget.expiryDateEditText

    /** The security code field of [cardMultilineWidget]. */
    val etCvc: CvcEditText get() = cardMultilineWidget.cvcEditText
}

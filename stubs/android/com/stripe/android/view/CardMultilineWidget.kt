// Stand-in for Stripe Android's CardMultilineWidget (com.stripe:stripe-android; not usable here):
// the card number, expiry date, security code and postal code fields, one under the other. The
// fields only collect input; no payment is ever made with them here.
package com.stripe.android.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.LinearLayout

class CardMultilineWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    val cardNumberEditText = CardNumberEditText(context).apply { inputType = InputType.TYPE_CLASS_NUMBER }
    val expiryDateEditText = ExpiryDateEditText(context).apply { inputType = InputType.TYPE_CLASS_DATETIME }
    val cvcEditText = CvcEditText(context).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
    val postalCodeEditText = PostalCodeEditText(context).apply { inputType = InputType.TYPE_CLASS_TEXT }

    init {
        orientation = VERTICAL
        for (field in listOf(cardNumberEditText, expiryDateEditText, cvcEditText, postalCodeEditText))
            addView(field, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setCardNumber(cardNumber: String?) {
        cardNumberEditText.setText(cardNumber)
    }

    /** Shows the expiry as MM/YY, e.g. month 3 of 2027 as 03/27. */
    fun setExpiryDate(month: Int, year: Int) {
        require(month in 1..12) { "Invalid month: $month" }
        expiryDateEditText.setText(String.format("%02d/%02d", month, year % 100))
    }

    fun setCvcCode(cvcCode: String?) {
        cvcEditText.setText(cvcCode)
    }
}

// Stand-in for Stripe Android's CardNumberEditText (com.stripe:stripe-android; the served releases make
// it final, and the app subclasses it): the card number field.
package com.stripe.android.view

import android.content.Context
import android.util.AttributeSet

open class CardNumberEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : StripeEditText(context, attrs, defStyleAttr)

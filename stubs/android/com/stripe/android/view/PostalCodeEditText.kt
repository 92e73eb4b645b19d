// Stand-in for Stripe Android's PostalCodeEditText (com.stripe:stripe-android; the served releases make
// it final, and the app subclasses it): the postal code field.
package com.stripe.android.view

import android.content.Context
import android.util.AttributeSet

open class PostalCodeEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : StripeEditText(context, attrs, defStyleAttr)

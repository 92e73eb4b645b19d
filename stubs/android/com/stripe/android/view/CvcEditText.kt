// Stand-in for Stripe Android's CvcEditText (com.stripe:stripe-android; the served releases make
// it final, and the app subclasses it): the security code field.
package com.stripe.android.view

import android.content.Context
import android.util.AttributeSet

open class CvcEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : StripeEditText(context, attrs, defStyleAttr)

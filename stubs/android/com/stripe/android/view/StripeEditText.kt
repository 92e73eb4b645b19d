// Stand-in for Stripe Android's StripeEditText (com.stripe:stripe-android; the served releases make
// the card fields final): a text field that can show its text in the error colour.
package com.stripe.android.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

open class StripeEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : TextInputEditText(context, attrs, defStyleAttr) {
    private val defaultColors: ColorStateList = textColors
    private var showingError = false

    /** Shows the text in the error colour ([shouldShowError]) or in the field's own colours. */
    fun setShouldShowError(shouldShowError: Boolean) {
        if (shouldShowError == showingError) return
        showingError = shouldShowError
        if (shouldShowError) setTextColor(ERROR_COLOR) else setTextColor(defaultColors)
    }

    private companion object {
        val ERROR_COLOR = Color.rgb(0xC6, 0x28, 0x28)
    }
}

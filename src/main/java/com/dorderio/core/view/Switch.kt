/*
 * Material switch that applies the custom font and whitelabel tinting when it is built and again
 * when it is attached to a window, and uses the custom text colour for text colours that match it.
 * In both paths the thumb tint step runs first, and the track tint is updated only when that step
 * returns true.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet

import com.dorderio.core.util.applyFontAndTint
import com.dorderio.core.util.applyWhitelabelToCompoundButton
import com.dorderio.core.util.applyWhitelabelToCompoundButtonDefaults
import com.dorderio.core.util.isSameRgb
import com.google.android.material.switchmaterial.SwitchMaterial

import graphics.withAlpha
import resources.customTextColor

open class Switch : SwitchMaterial {

    constructor(context: Context) : super(context) {
        applyCustomFontAndWhitelabel(context)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyCustomFontAndWhitelabel(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        applyCustomFontAndWhitelabel(context)
    }

    /**
     * Gives applyFontAndTint the current thumbTintList and a setter for it. Only if that returns
     * true is the track tint passed on, with the factor 54f / 100 (0.54).
     */
    fun applyCustomFontAndWhitelabel(context: Context) {
        if (applyFontAndTint(this, context, thumbTintList) { thumbTintList = it }) {
            applyWhitelabelToCompoundButton(this, context, 54f / 100, trackTintList) { trackTintList = it }
        }
    }

    override fun setTextColor(color: Int) {
        // Keep the requested alpha but use the custom text colour when the colours match
        val textColor = context?.let { customTextColor(it) }
        if (textColor != null && isSameRgb(textColor, color))
            // color shr 24 and 0xff isolates the alpha byte. For 0x80FF0000 the arithmetic shift
            // gives -128, and the mask turns that into 128, which is then applied to the custom
            // colour.
            super.setTextColor(withAlpha(textColor, color shr 24 and 0xff))
        else
            super.setTextColor(color)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Repeats the thumb-then-track order on attach through the defaults variant, which takes
        // no context.
        if (applyWhitelabelToCompoundButtonDefaults(this, thumbTintList = thumbTintList, thumbTintListSetter = { thumbTintList = it })) {
            applyWhitelabelToCompoundButton(this, context, 54f / 100, trackTintList) { trackTintList = it }
        }
    }

}

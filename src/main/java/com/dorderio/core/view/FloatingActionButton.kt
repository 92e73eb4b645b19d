/*
 * Recolours a Material floating action button's background, ripple and icon tint from the original
 * brand colour to the whitelabel one, once from each constructor. Colours are read for the enabled
 * state, with 0 when no state matches. Each rebuilt list keeps the existing alphas while taking
 * the new RGB. Ripple and icon are handled only when the background had the original colour and
 * whitelabelRippleOf differs from the original ripple colour. The state arrays come from Button.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import com.dorderio.core.util.isSameRgb
import graphics.withAlpha
import resources.originalColor
import resources.originalRippleColor
import resources.whitelabelColor
import resources.whitelabelRippleOf
import ui.tint as setImageTintColor

open class FloatingActionButton : com.google.android.material.floatingactionbutton.FloatingActionButton {

  constructor(context: Context) : super(context) {
    applyWhitelabel(context)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    applyWhitelabel(context)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    applyWhitelabel(context)
  }

  fun applyWhitelabel(context: Context) {
    val colorOriginal = context.originalColor
    val color = context.whitelabelColor

    if (color != colorOriginal) {
      backgroundTintList.let { csl ->
        var defaultColor = csl?.getColorForState(ENABLED_STATE_SET, 0)

        // Reads defaultColor at call time, so after defaultColor is reassigned, the same check
        // tests the ripple and icon colours.
        fun hasOriginalColor(value: Int): Boolean = value.isSameRgb(defaultColor)

        if (csl != null && defaultColor != null && hasOriginalColor(colorOriginal)) {// Background
          val colorTintOriginal = context.originalRippleColor
          // The first entry takes the alpha of the enabled colour, and the second takes the alpha
          // of the list default.
          backgroundTintList = android.content.res.ColorStateList(Button.enabledStates, intArrayOf(
              color.withAlpha(csl.getColorForState(ENABLED_STATE_SET, defaultColor!!) shr 24 and 0xff),
              color.withAlpha(csl.defaultColor shr 24 and 0xff)
          ))

          if (whitelabelRippleOf(this) != colorTintOriginal) {
            rippleColorStateList.let { rippleColor ->// Ripple
              defaultColor = rippleColor?.getColorForState(ENABLED_STATE_SET, 0)

              if (rippleColor != null && defaultColor != null && hasOriginalColor(colorTintOriginal)) {
                // Alphas in rippleStates order: pressed, focused, hovered, default.
                val values = intArrayOf(
                    whitelabelRippleOf(this).withAlpha(rippleColor.getColorForState(ImageButton.PRESSED_STATE_SET, defaultColor!!) shr 24 and 0xff),
                    whitelabelRippleOf(this).withAlpha(rippleColor.getColorForState(ImageButton.FOCUSED_STATE_SET, defaultColor!!) shr 24 and 0xff),
                    whitelabelRippleOf(this).withAlpha(rippleColor.getColorForState(Button.hoveredState, defaultColor!!) shr 24 and 0xff),
                    whitelabelRippleOf(this).withAlpha(rippleColor.defaultColor shr 24 and 0xff)
                )

                setRippleColor(android.content.res.ColorStateList(Button.rippleStates, values))
              }
            }

            // Icon
            defaultColor = imageTintList?.getColorForState(ENABLED_STATE_SET, 0)

            // The icon tint is compared with the original ripple colour and recoloured with the
            // whitelabel ripple colour at the tint's own alpha.
            if (hasOriginalColor(colorTintOriginal))
              setImageTintColor(whitelabelRippleOf(this).withAlpha(defaultColor!! shr 24 and 0xff))
          }
        }
      }
    }
  }

}

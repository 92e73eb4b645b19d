/*
 * Restyles the Material button right after the base constructor has applied XML and style
 * attributes. It swaps in a font resource that matches the current typeface style, then recolours
 * the background, ripple, stroke and text from the original brand colour to the whitelabel one.
 * Each recolour keeps the alpha byte of every existing state colour and replaces only the RGB. It
 * happens only where the existing colour has the original RGB. The companion state sets fix the
 * order of the rebuilt lists, and Java toggle groups read them under their @JvmField names.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.core.content.res.ResourcesCompat
import com.dorderio.core.util.isSameRgb
import com.google.android.material.button.MaterialButton
import graphics.withAlpha
import logging.logException as report
import resources.originalColor
import resources.originalRippleColor
import resources.whitelabelColor
import resources.whitelabelRippleColor
import resources.whitelabelTextColor
import fonts.TypefaceStyles

open class Button : MaterialButton {

  /**
   * A ColorStateList returns the colour of the first state set that the view's state contains. So
   * every array lists its specific sets first and ends with emptyState as the fallback; for
   * example, checkableCheckedEnabledState must come before checkableEnabledState.
   */
  companion object {
    val hoveredState = intArrayOf(android.R.attr.state_hovered)
    val checkedState = intArrayOf(android.R.attr.state_checked)
    val checkableCheckedEnabledState = intArrayOf(android.R.attr.state_checkable, android.R.attr.state_checked, android.R.attr.state_enabled)
    val checkableEnabledState = intArrayOf(android.R.attr.state_checkable, android.R.attr.state_enabled)
    private val emptyState = intArrayOf()

    val rippleStates = arrayOf(PRESSED_STATE_SET, FOCUSED_STATE_SET, hoveredState, emptyState)
    val enabledStates = arrayOf(ENABLED_STATE_SET, emptyState)
    val checkedStates = arrayOf(checkedState, emptyState)
    val checkableStates = arrayOf(checkableCheckedEnabledState, checkableEnabledState, ENABLED_STATE_SET, emptyState)

    /*
     * The same state sets under the names the Java toggle groups read them by: the text colours
     * pair with [checkableStates] (highlight, secondary, enabled, default), the icon tints with
     * [checkedStates] (highlight, default).
     */
    @JvmField val TEXT_HIGHLIGHT_STATE_SET = checkableCheckedEnabledState
    @JvmField val TEXT_SECONDARY_STATE_SET = checkableEnabledState
    @JvmField val TEXT_STATE_SETS = checkableStates
    @JvmField val ICON_HIGHLIGHT_STATE_SET = checkedState
    @JvmField val ICON_STATE_SETS = checkedStates
  }

  constructor(context: Context) : super(context) {
    applyCustomFontAndWhitelabel(context)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    applyCustomFontAndWhitelabel(context)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    applyCustomFontAndWhitelabel(context)
  }

  fun applyCustomFontAndWhitelabel(context: Context) {
    val typeface = typeface

    // The two run blocks are joined by ||, so the bold fallback runs only when no font resource
    // was chosen, or when loading it failed or returned null.
    run {
      // For example, a bold, non-italic typeface maps to TypefaceStyles.BOLD, and a null or plain
      // typeface maps to TypefaceStyles.BUTTON.
      val resId = when {
        typeface == null -> TypefaceStyles.BUTTON
        typeface.isBold && typeface.isItalic -> TypefaceStyles.BOLD_ITALIC
        typeface.isBold -> TypefaceStyles.BOLD
        typeface.isItalic -> TypefaceStyles.ITALIC
        else -> TypefaceStyles.BUTTON
      }

      // Errors from getFont are reported and become null, which leads to the bold fallback instead
      // of a failed construction.
      fun Context.loadFont(style: Int) =
        try {
          ResourcesCompat.getFont(this@loadFont, style)
        } catch (e: Exception) {
          report(Exception("Could not load font $style", e))
          null
        }

      val returnedFont = if (resId != 0) this.context.loadFont(resId) else null

      if (returnedFont != null)
        setTypeface(returnedFont)

      returnedFont != null
    } || run {
      setTypeface(typeface, Typeface.BOLD)
      true
    }

    val color = context.whitelabelColor
    val colorOriginal = context.originalColor

    if (color != colorOriginal) {
      val colorTint = context.whitelabelRippleColor

      backgroundTintList.let { csl ->
        var defaultColor = csl?.defaultColor

        // Reads defaultColor at each call, so once defaultColor is reassigned to the ripple or
        // text default, the same check compares against that list.
        fun hasOriginalColor(value: Int): Boolean = value.isSameRgb(defaultColor)

        if (csl != null && defaultColor != null && hasOriginalColor(colorOriginal)) {// Background
          val colorTintOriginal = context.originalRippleColor
          // Takes the alpha bytes of the enabled and default entries. Because shr 24 is an
          // arithmetic shift, the and 0xff drops the sign-extended bits; for example, 0x80FF0000
          // gives 0x80.
          val r = (csl.getColorForState(ENABLED_STATE_SET, defaultColor) shr 24) and 0xff
          val g = (defaultColor shr 24) and 0xff
          backgroundTintList = ColorStateList(enabledStates, intArrayOf(
              color.withAlpha(r),
              color.withAlpha(g)
          ))

          if (colorTint != colorTintOriginal) {
            rippleColor.let { rippleColor ->// Ripple
              defaultColor = rippleColor?.defaultColor

              if (rippleColor != null && defaultColor != null && hasOriginalColor(colorTintOriginal)) {
                // One alpha for each rippleStates position, in order: pressed, focused, hovered,
                // default.
                val values = intArrayOf(
                    colorTint.withAlpha(rippleColor.getColorForState(PRESSED_STATE_SET, defaultColor!!) shr 24 and 0xff),
                    colorTint.withAlpha(rippleColor.getColorForState(FOCUSED_STATE_SET, defaultColor!!) shr 24 and 0xff),
                    colorTint.withAlpha(rippleColor.getColorForState(hoveredState, defaultColor!!) shr 24 and 0xff),
                    colorTint.withAlpha(defaultColor!! shr 24 and 0xff)
                )
                this@Button.rippleColor = ColorStateList(rippleStates, values)
              }
            }

            // Text color
            defaultColor = textColors.defaultColor

            // Text is compared with the original ripple colour and takes the whitelabel ripple
            // colour. This ColorStateList overload does not pass through the Int override below.
            if (hasOriginalColor(colorTintOriginal))
              setTextColor(ColorStateList(enabledStates, intArrayOf(
                  colorTint.withAlpha(textColors.getColorForState(ENABLED_STATE_SET, defaultColor!!) shr 24 and 0xff),
                  colorTint.withAlpha(defaultColor!! shr 24 and 0xff)
              )))
          }
        } else {
          // Also taken for a fully transparent default of 0. Only the checked entry gets the
          // whitelabel RGB, with the checked colour's alpha; the unchecked entry keeps the current
          // default.
          if (csl != null && (hasOriginalColor(colorOriginal) || defaultColor == 0)) {// Background for the checked state
            val colorApplied = csl.run { color.withAlpha(getColorForState(checkedState, colorOriginal) shr 24 and 0xff) }
            val v = defaultColor ?: color
            backgroundTintList = ColorStateList(checkedStates, intArrayOf(
                colorApplied,
                v
            ))
          }

          strokeColor.let { strokeColor -> // Stroke
            defaultColor = strokeColor?.defaultColor

            // Both stroke entries are recoloured when the default has the original RGB. If only
            // the checked stroke has it, the default entry stays unchanged.
            if (strokeColor != null && defaultColor != null && hasOriginalColor(colorOriginal)) {
              val colors = intArrayOf(
                  color.withAlpha(strokeColor.getColorForState(checkedState, defaultColor!!) shr 24 and 0xff),
                  color.withAlpha(defaultColor!! shr 24 and 0xff)
              )
              this@Button.strokeColor = ColorStateList(checkedStates, colors)
            } else if (strokeColor != null && defaultColor != null && colorOriginal.isSameRgb(strokeColor.getColorForState(checkedState, defaultColor!!)))
              this@Button.strokeColor = ColorStateList(checkedStates, intArrayOf(
                  color.withAlpha(strokeColor.getColorForState(checkedState, defaultColor!!) shr 24 and 0xff),
                  defaultColor!!
              ))
          }

          // Text color
          defaultColor = textColors.defaultColor

          if (hasOriginalColor(colorOriginal)) {
            // Reads the view's stroke list, which may just have been rebuilt. With a stroke, the
            // label uses the two enabledStates entries; without one, it uses the four
            // checkableStates entries.
            val label = if (strokeColor != null) {
              ColorStateList(enabledStates, intArrayOf(
                  color.withAlpha(textColors.getColorForState(ENABLED_STATE_SET, defaultColor!!) shr 24 and 0xff),
                  color.withAlpha(defaultColor!! shr 24 and 0xff)
              ))
            } else {
              ColorStateList(checkableStates, intArrayOf(
                  color.withAlpha(textColors.getColorForState(checkableCheckedEnabledState, defaultColor!!) shr 24 and 0xff),
                  color.withAlpha(textColors.getColorForState(checkableEnabledState, defaultColor!!) shr 24 and 0xff),
                  color.withAlpha(textColors.getColorForState(ENABLED_STATE_SET, defaultColor!!) shr 24 and 0xff),
                  color.withAlpha(defaultColor!! shr 24 and 0xff)
              ))
            }

            this@Button.setTextColor(label)
          }
        }
      }
    }
  }

  /**
   * The inner let yields null when the RGB differs from whitelabelTextColor, so the elvis sets the
   * colour unchanged. On a match, the requested alpha is kept with the whitelabel RGB.
   */
  override fun setTextColor(color: Int) {
    context?.whitelabelTextColor?.let {
      if (it.isSameRgb(color)) super.setTextColor(it.withAlpha(color shr 24 and 0xff)) else null
    } ?: super.setTextColor(color)
  }

}

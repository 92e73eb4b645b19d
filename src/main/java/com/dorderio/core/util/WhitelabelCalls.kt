package com.dorderio.core.util

import android.content.Context
import android.content.res.ColorStateList
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt
import java.text.DecimalFormatSymbols
import java.util.Locale

/*
 * Call forms of the text, font and whitelabel helpers of HelpersKt.kt, for callers that pass the
 * view as first argument or read them under other names.
 */

/** [CompoundButton.applyCustomFontAndWhitelabel] of [button]: true when its tint was rebranded */
fun applyFontAndTint(
    button: CompoundButton,
    ctx: Context = button.context,
    tintList: ColorStateList? = button.buttonTintList,
    only: ((tintList: ColorStateList) -> Unit)? = null
): Boolean = button.applyCustomFontAndWhitelabel(ctx, tintList, only)

/** [CompoundButton.applyWhitelabel] of [button]: true when its tint was rebranded */
fun applyWhitelabelToCompoundButton(
    button: CompoundButton,
    ctx: Context = button.context,
    alphaFactor: Float = 1f,
    tintList: ColorStateList? = button.buttonTintList,
    only: ((tintList: ColorStateList) -> Unit)? = null
): Boolean = button.applyWhitelabel(ctx, alphaFactor, tintList, only)

/**
 * [CompoundButton.applyWhitelabel] of [button] in its own context at full alpha, for the thumb
 * tint [thumbTintList]: the rebranded list goes to [thumbTintListSetter]. True when it was
 * rebranded.
 */
fun applyWhitelabelToCompoundButtonDefaults(
    button: CompoundButton,
    thumbTintList: ColorStateList?,
    thumbTintListSetter: (ColorStateList) -> Unit
): Boolean = button.applyWhitelabel(button.context, 1f, thumbTintList, thumbTintListSetter)

/** [TextView.applyTextWhitelabel] of [view] with its default text selection colours */
fun applyTextWhitelabelWithDefaults(view: TextView, ctx: Context = view.context) =
    view.applyTextWhitelabel(ctx)

/**
 * Whitelabels [editText] ([EditText.applyWhitelabel]): its text, or, when [animateIfTransformed],
 * the floating hint and box of its text input layout, which animate as the field gets focus.
 */
fun applyWhitelabelToEditText(editText: EditText, animateIfTransformed: Boolean = false) =
    editText.applyWhitelabel(null, animateIfTransformed)

/** [Int.isSameRgb] of [color]: the red, green and blue bytes match, alpha ignored */
@JvmName("isSameRgbOf")
fun isSameRgb(@ColorInt color: Int, @ColorInt other: Int?): Boolean = color.isSameRgb(other)

/** [TextView.textString]: the text, trimmed */
fun TextView.textString(): String = textString

/** Whether the cursor shows in this text field ([TextView.isCursorVisible]) */
var TextView.isCaret: Boolean
    get() = isCursorVisible
    set(value) {
        isCursorVisible = value
    }

/** [DecimalFormatSymbols.getPercentSign] of [symbols] */
@JvmName("percentSignOf")
fun getPercentSign(symbols: DecimalFormatSymbols): Char = symbols.getPercentSign()

/** The percent sign of numbers written in [locale] ("%" in most, "٪" in Arabic) */
fun percentSign(locale: Locale): Char = DecimalFormatSymbols.getInstance(locale).percent

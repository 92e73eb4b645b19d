@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import androidx.fragment.app.Fragment

/*
 * Helpers of this file for the Java views and fragments, which call them through HelpersKt: the
 * forms that take the receiver as first argument, and those that take a mask of the arguments to
 * leave at their defaults (bit 0 for the first argument after the view, bit 1 for the next ...).
 */

/**
 * [CompoundButton.applyWhitelabel] of [button]; the arguments whose bit is set in [mask] take their
 * defaults. True when the tint was rebranded.
 */
fun applyWhitelabelToCompoundButtonDefaults(
    button: CompoundButton,
    ctx: Context?,
    alphaFactor: Float,
    tintList: ColorStateList?,
    only: ((ColorStateList) -> Unit)?,
    mask: Int
): Boolean = button.applyWhitelabel(
    if (mask and 1 != 0 || ctx == null) button.context else ctx,
    if (mask and 2 != 0) 1f else alphaFactor,
    if (mask and 4 != 0) button.buttonTintList else tintList,
    if (mask and 8 != 0) null else only
)

/**
 * [CompoundButton.applyCustomFontAndWhitelabel] of [button]; the arguments whose bit is set in
 * [mask] take their defaults. True when the tint was rebranded.
 */
fun applyFontAndTintDefaults(
    button: CompoundButton,
    ctx: Context?,
    tintList: ColorStateList?,
    only: ((ColorStateList) -> Unit)?,
    mask: Int
): Boolean = button.applyCustomFontAndWhitelabel(
    if (mask and 1 != 0 || ctx == null) button.context else ctx,
    if (mask and 2 != 0) button.buttonTintList else tintList,
    if (mask and 4 != 0) null else only
)

/** [CheckedTextView.applyCustomFontAndWhitelabel] of [view] */
fun applyWhitelabelToCheckedText(view: CheckedTextView, ctx: Context) = view.applyCustomFontAndWhitelabel(ctx)

/**
 * [EditText.applyWhitelabel] of [editText]; the arguments whose bit is set in [mask] take their
 * defaults.
 */
fun applyWhitelabelToEditText(editText: EditText, fragment: Fragment?, layout: Boolean, mask: Int) =
    editText.applyWhitelabel(if (mask and 1 != 0) null else fragment, if (mask and 2 != 0) false else layout)

/** [View.setProgressVisibility] of [view] */
fun setVisibility(view: View, visibility: Int) = view.setProgressVisibility(visibility)

/** Whitelabels the views of [group], the content of [fragment] ([ViewGroup.applyWhitelabelToChildren]) */
fun setUpViews(group: ViewGroup, fragment: Fragment?) = group.applyWhitelabelToChildren(fragment)

/** [String.normalized] of [text] */
fun normalize(text: String): String = text.normalized()

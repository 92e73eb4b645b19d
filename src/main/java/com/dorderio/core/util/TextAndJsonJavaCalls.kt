@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import android.widget.EditText
import com.dorderio.core.base.gson
import com.google.android.material.textfield.TextInputLayout

/*
 * Text, JSON and text field helpers for the Java models and views, which call them through
 * HelpersKt with the receiver as first argument.
 */

/** [text] in lower case, the same in every locale ([String.lowerCaseLocaleIndependent]) */
@JvmName("toLowerCase")
fun toLowerCaseOf(text: String): String = text.lowerCaseLocaleIndependent()

/** [value] as JSON, written as its runtime class */
@JvmName("toJsonString")
fun toJsonStringOf(value: Any): String = gson.toJson(value)

/** The [TextInputLayout] that [editText] sits in ([EditText.findTextInputLayout]), or null */
@JvmName("getTextInputLayout")
fun textInputLayoutOf(editText: EditText): TextInputLayout? = editText.findTextInputLayout()

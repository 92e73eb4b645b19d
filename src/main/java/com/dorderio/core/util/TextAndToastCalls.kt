package com.dorderio.core.util

import android.text.TextWatcher
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/** [Fragment.iToast] of [fragment] with a string resource, nothing without one */
@JvmName("iToastResInFragment")
fun iToast(fragment: Fragment?, @StringRes messageRes: Int?) {
    fragment?.iToast(messageRes)
}

/** The text [view] shows ([TextView.textString]) */
@JvmName("textStringOf")
fun textString(view: TextView): String = view.textString

/** This text with its first letter in upper case, in the user's language ([String.capitalized]) */
val String.capitalized: String
    get() = capitalized()

/** Runs [onTextChanged] with the new text each time this view's text changes */
fun TextView.addTextChangeListener(onTextChanged: (text: CharSequence) -> Unit): TextWatcher =
    addTextChangeListener { text, _, _, _ -> onTextChanged(text) }

package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import helpers.findActivity

/**
 * Gives [view] the focus and shows the soft keyboard for it. With no view, the keyboard is shown for
 * the focused view of this context's activity, if any.
 */
fun Context.showKeyboard(view: View?) {
    val target = view ?: findActivity()?.currentFocus ?: return
    target.requestFocus()
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
}

/** [Context.showKeyboard] with the context as first argument; nothing happens without a context */
@JvmName("showKeyboardWithContext")
fun showKeyboard(context: Context?, view: View?) {
    context?.showKeyboard(view)
}

/** Shows the soft keyboard for the focused view of [activity] */
fun showKeyboard(activity: Activity?) {
    activity?.showKeyboard(activity.currentFocus)
}

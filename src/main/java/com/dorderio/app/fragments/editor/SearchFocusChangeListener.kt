package com.dorderio.app.fragments.editor

import android.view.View
import android.view.inputmethod.InputMethodManager
import helpers.hideKeyboard

/**
 * The search field of a search box ([OnlineSearchBox]): the keyboard comes with the focus and
 * goes with it.
 */
object SearchFocusChangeListener : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus)
            (v.context.getSystemService(InputMethodManager::class.java))?.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
        else
            v.hideKeyboard()
    }
}

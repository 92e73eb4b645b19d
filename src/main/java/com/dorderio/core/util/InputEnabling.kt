package com.dorderio.core.util

import android.widget.TextView

/**
 * Lets the user type into this field ([enabled]) or not: a disabled field can be neither focused
 * nor edited (while a request that uses its text is running, for example).
 */
fun TextView.setInputEnabled(enabled: Boolean) {
    isEnabled = enabled
    isFocusable = enabled
    isFocusableInTouchMode = enabled
}

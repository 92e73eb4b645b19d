package com.dorderio.app.activity.main

import android.content.Context
import android.widget.TextView
import androidx.annotation.StringRes
import com.dorderio.core.util.Toaster
import com.dorderio.core.util.iToast
import ui.showError

/** Shows the toast [messageRes] from [context]; see [iToast]. */
fun Toaster.showToast(context: Context?, @StringRes messageRes: Int) = iToast(context, messageRes)

/** Shows [messageRes] as the error of the input [field]; see [TextView.showError]. */
fun Toaster.showError(field: TextView, @StringRes messageRes: Int) = field.showError(messageRes)

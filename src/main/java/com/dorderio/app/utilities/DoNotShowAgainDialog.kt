package com.dorderio.app.utilities

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.showCheckBoxDialog
import com.dorderio.flyers.R
import dialog.DialogBuilder

/**
 * A dialog titled [titleRes] telling [messageRes], with the box "do not show this again", whose
 * state is kept under [key] in the signed-in user's preferences (the caller checks it before
 * showing); [configure] adds the dialog's buttons (an OK button when null).
 */
fun Context.showDoNotShowAgainDialog(
    key: String,
    @StringRes titleRes: Int,
    @StringRes messageRes: Int?,
    configure: ((DialogBuilder, View) -> Unit)? = null
): AlertDialog? = showCheckBoxDialog(
    R.string.do_not_show_this_again,
    titleRes,
    messageRes,
    userPrefs.getBoolean(key, false),
    configure,
    DoNotShowAgainCheckedListener(key)
)

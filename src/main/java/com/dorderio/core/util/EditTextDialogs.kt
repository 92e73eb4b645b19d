package com.dorderio.core.util

import android.content.Context
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * [showEditTextDialog] for callers that name its arguments: [onPreConfirm] runs on the text field
 * before the user confirms anything (to show an earlier error in it, say), and [onSubmit] gets the
 * text typed, returning null to accept it or the string resource of the error to show.
 */
fun Context.showEditTextDialogWithDefaults(
    @StringRes titleRes: Int,
    @StringRes hintRes: Int,
    @StringRes messageRes: Int? = null,
    initialText: String? = null,
    inputType: Int = 0,
    onPreConfirm: (EditText.() -> Unit)? = null,
    onSubmit: (String) -> Int?
): AlertDialog? = showEditTextDialog(
    titleRes,
    hintRes,
    messageRes,
    initialText,
    inputType,
    onPreConfirm?.let { configure -> { editText: EditText -> editText.configure() } },
    onSubmit
)

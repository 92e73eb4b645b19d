package com.dorderio.core.util

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/*
 * The text-input dialog of a fragment ([Fragment.showEditTextDialog]) under the names the screens
 * give its parts: a dialog titled [titleRes] whose field, hinted [hintRes], starts with the given
 * text; onSubmit gets the text typed and answers null to close the dialog, or the string resource
 * of an error to show while it stays open.
 */

/** [Fragment.showEditTextDialog] starting with the text [s], typed as [inputType] */
fun Fragment.showEditTextDialogForFragment(
    @StringRes titleRes: Int,
    @StringRes hintRes: Int,
    s: String? = null,
    inputType: Int = 0,
    onSubmit: (String) -> Int?
) = showEditTextDialog(titleRes, hintRes, initialText = s, inputType = inputType, onSubmit = onSubmit)

/** [Fragment.showEditTextDialog] starting with [text], typed as [textInputType] (plain text when null) */
fun Fragment.showEditTextDialogForFragment(
    @StringRes titleRes: Int,
    @StringRes hintRes: Int,
    text: String? = null,
    textInputType: Int? = null,
    onSubmit: (String) -> Int?
) = showEditTextDialog(titleRes, hintRes, initialText = text, inputType = textInputType ?: 0, onSubmit = onSubmit)

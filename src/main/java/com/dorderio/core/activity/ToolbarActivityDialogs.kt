package com.dorderio.core.activity

import android.app.Dialog
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.showProgressDialog as showContextProgressDialog
import common.DialogFactory

/*
 * The dialogs of a ToolbarActivity under the names some screens call them by.
 */

/**
 * Shows a progress dialog with the message [messageRes] as the activity's current dialog, which
 * [ToolbarActivity.dismissDialog] closes; see [ToolbarActivity.showProgressDialogRes].
 */
fun ToolbarActivity.showProgressDialog(@StringRes messageRes: Int): Dialog? = showProgressDialogRes(messageRes)

/**
 * Shows a progress dialog with [message] and the icon [iconRes] (of the service it waits for) as
 * the activity's current dialog, in place of the one shown before; a determinate one
 * (not [indeterminate]) shows a bar that the caller moves on.
 */
fun ToolbarActivity.showProgressDialog(message: String?, @DrawableRes iconRes: Int, indeterminate: Boolean): Dialog? {
    if (isClosing)
        return null
    dismissDialog()
    val dialog = showContextProgressDialog(message, null, indeterminate)
    (dialog as? AlertDialog)?.setIcon(iconRes)
    currentDialog = dialog
    return dialog
}

/** Shows the dialog screen [dialog] over the activity; see [ToolbarActivity.showDialog]. */
fun ToolbarActivity.startScreen(dialog: DialogFactory) = showDialog(dialog)

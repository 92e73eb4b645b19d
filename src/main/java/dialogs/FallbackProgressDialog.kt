package dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Shows the platform's plain progress dialog: the fallback when the styled progress dialog can't
 * be built. It spins when [indeterminate], otherwise shows a horizontal bar (0 to 100) for
 * [setProgress][ProgressDialog.setProgress]. [onCancel], when given, makes it cancelable and is
 * told when it is cancelled.
 */
@Suppress("DEPRECATION")
fun Context.createFallbackProgressDialog(
    indeterminate: Boolean,
    message: String?,
    heading: String?,
    onCancel: DialogInterface.OnCancelListener?
): Dialog {
    val dialog = ProgressDialog(this)

    dialog.setProgressStyle(if (indeterminate) ProgressDialog.STYLE_SPINNER else ProgressDialog.STYLE_HORIZONTAL)
    dialog.isIndeterminate = indeterminate
    if (!indeterminate)
        dialog.max = 100

    if (heading != null)
        dialog.setTitle(heading)
    if (message != null)
        dialog.setMessage(message)

    dialog.setCancelable(onCancel != null)
    dialog.setCanceledOnTouchOutside(false)
    dialog.setOnCancelListener(onCancel)

    dialog.show()
    return dialog
}

@file:JvmName("ClipboardKt")

package helpers

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import logging.logWarning

/**
 * Puts [text] on the clipboard under the description [label], then confirms with the toast
 * [successRes], or shows [errorRes] when the clipboard refused it (0 shows no toast). Returns
 * whether the text was copied.
 */
fun Context.copyToClipboard(text: String, label: CharSequence?, @StringRes successRes: Int, @StringRes errorRes: Int): Boolean {
    val copied = try {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        true
    } catch (e: Exception) {
        logWarning(Exception("Could not copy to the clipboard", e))
        false
    }

    val message = if (copied) successRes else errorRes
    if (message != 0)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    return copied
}

/** Copies [text] under the description the string [labelRes] holds; see [Context.copyToClipboard]. */
fun Context.copyToClipboard(text: String, @StringRes labelRes: Int, @StringRes successRes: Int, @StringRes errorRes: Int): Boolean =
    copyToClipboard(text, getString(labelRes), successRes, errorRes)

/** Copies [text], described by itself; see [Context.copyToClipboard]. */
fun Context.copyToClipboard(text: String, @StringRes successRes: Int, @StringRes errorRes: Int): Boolean =
    copyToClipboard(text, text, successRes, errorRes)

/** Copies [text] from [context] under the description [labelRes]; see [Context.copyToClipboard]. */
@JvmName("copyToClipboardFrom")
fun copyToClipboard(context: Context, text: String, @StringRes labelRes: Int, @StringRes successRes: Int, @StringRes errorRes: Int): Boolean =
    context.copyToClipboard(text, labelRes, successRes, errorRes)

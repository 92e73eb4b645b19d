package helpers

import android.content.Context
import androidx.annotation.StringRes

/** Copies [text] from [context], described by itself; see [Context.copyToClipboard]. */
@JvmName("copyTextToClipboard")
fun copyToClipboard(context: Context, text: String, @StringRes successRes: Int, @StringRes errorRes: Int): Boolean =
    context.copyToClipboard(text, successRes, errorRes)

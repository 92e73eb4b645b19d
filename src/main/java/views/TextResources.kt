@file:JvmName("TextResourcesKt")

package views

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.textfield.TextInputLayout

/** Shows the string resource [id] as this view's text. */
fun TextView.setTextRes(@StringRes id: Int) = setText(id)

/** Shows the string resource [id] as this view's hint, or as its layout's hint when it sits in a [TextInputLayout]. */
fun TextView.setHintRes(@StringRes id: Int) {
    val layout = textInputLayoutOf(this)

    if (layout != null)
        layout.hint = context.getString(id)
    else
        setHint(id)
}

/**
 * Shows the string resource [id] as the error of [field]: on its [TextInputLayout] when it sits in
 * one, else on the field itself.
 */
fun setErrorRes(field: TextView, @StringRes id: Int) {
    val message = field.context.getString(id)
    val layout = textInputLayoutOf(field)

    if (layout != null)
        layout.error = message
    else
        field.error = message
}

/** The [TextInputLayout] [field] sits in (the layout wraps its field in a frame), or null. */
private fun textInputLayoutOf(field: View): TextInputLayout? {
    var parent = field.parent

    repeat(2) {
        if (parent is TextInputLayout)
            return parent as TextInputLayout
        parent = parent?.parent
    }

    return null
}

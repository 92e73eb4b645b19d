package ui

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewParent
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.textfield.TextInputLayout

/** The [TextInputLayout] this field sits in, if any: its nearest such ancestor */
private val TextView.textInputLayout: TextInputLayout?
    get() {
        var ancestor: ViewParent? = parent

        while (ancestor is View) {
            if (ancestor is TextInputLayout)
                return ancestor
            ancestor = (ancestor as View).parent
        }

        return null
    }

/**
 * Shows [message] as this field's error, on its [TextInputLayout] when it sits in one (else on the
 * field itself), and gives the field the focus so the user sees which one is wrong.
 */
fun TextView.showError(message: CharSequence?) {
    val layout = textInputLayout

    if (layout != null)
        layout.error = message
    else
        error = message

    requestFocus()
}

/** [showError] with a string resource */
fun TextView.showError(@StringRes messageRes: Int) = showError(context.getString(messageRes))

/** [showError] on [field], with the field as first argument */
@JvmName("showErrorOnField")
fun showError(field: TextView, message: CharSequence?) = field.showError(message)

/** [showError] and a short sideways shake of the field, to draw the eye to it */
fun TextView.shakeError(message: CharSequence?) {
    showError(message)
    ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0f, 16f, -16f, 12f, -12f, 6f, -6f, 0f)
        .setDuration(400L)
        .start()
}

/** [shakeError] with a string resource */
fun TextView.shakeError(@StringRes messageRes: Int) = shakeError(context.getString(messageRes))

/** Removes the error [showError] set, from the field's [TextInputLayout] and the field itself */
fun TextView.clearError() {
    textInputLayout?.error = null
    error = null
}

/** [clearError] of [field], with the field as first argument */
@JvmName("clearErrorOfField")
fun clearError(field: TextView) = field.clearError()

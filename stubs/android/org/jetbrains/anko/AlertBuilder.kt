// Stand-in for Anko Commons' dialog builder interface (org.jetbrains.anko:anko-commons 0.10.8, not
// served). Besides Anko's buttons, custom view and show(), it has the setTitle/setMessage/setItems
// calls the project makes on the builder that Appcompat(context) returns.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.annotation.StringRes

/** Makes an [AlertBuilder] for a context, like `Appcompat`. */
typealias AlertBuilderFactory<D> = (Context) -> AlertBuilder<D>

interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context

    /** The view shown in the dialog's content area. */
    var customView: View

    /** Whether the back key and a tap outside close the dialog. */
    var isCancelable: Boolean

    fun setTitle(title: CharSequence)
    fun setTitle(@StringRes titleResource: Int)

    fun setMessage(message: CharSequence)
    fun setMessage(@StringRes messageResource: Int)

    /** A list of [items]; a tap closes the dialog and reports the dialog, item and index. */
    fun setItems(items: List<CharSequence>, onItemSelected: (dialog: DialogInterface, item: CharSequence, index: Int) -> Unit)

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    fun neutralButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun neutralButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    /** The positive button, under the name AlertDialog.Builder gives it; see [positiveButton]. */
    fun setPositiveButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
        positiveButton(buttonTextResource, onClicked)

    /** The negative button, under the name AlertDialog.Builder gives it; see [negativeButton]. */
    fun setNegativeButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
        negativeButton(buttonTextResource, onClicked)

    /** The neutral button, under the name Anko gives it; see [neutralButton]. */
    fun neutralPressed(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) = neutralButton(buttonText, onClicked)
    fun neutralPressed(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
        neutralButton(buttonTextResource, onClicked)

    /** The dialog with everything set so far, not shown. */
    fun build(): D

    /** Builds the dialog and shows it. */
    fun show(): D
}

// Stand-in for Anko's AppCompat dialog builder (org.jetbrains.anko:anko-appcompat-v7-commons 0.10.8,
// not served): an AlertBuilder over AndroidX AppCompat's AlertDialog.Builder.
package org.jetbrains.anko.appcompat.v7

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AlertBuilderFactory
import org.jetbrains.anko.AnkoException

/** Makes an AppCompat [AlertBuilder]: `Appcompat(context)`. */
val Appcompat: AlertBuilderFactory<AlertDialog> = ::AppcompatAlertBuilder

/**
 * Reading customView returns the view that was set last, and throws AnkoException if none has been
 * set, unlike Anko, whose getter always throws.
 */
class AppcompatAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)
    private var view: View? = null

    override var customView: View
        get() = view ?: throw AnkoException("No custom view set")
        set(value) {
            view = value
            builder.setView(value)
        }

    private var cancelable = true

    /**
     * Reading isCancelable returns the value that was set last, or true if it was never set,
     * unlike Anko, whose getter always throws.
     */
    override var isCancelable: Boolean
        get() = cancelable
        set(value) {
            cancelable = value
            builder.setCancelable(value)
        }

    override fun setTitle(title: CharSequence) {
        builder.setTitle(title)
    }

    override fun setTitle(titleResource: Int) {
        builder.setTitle(titleResource)
    }

    override fun setMessage(message: CharSequence) {
        builder.setMessage(message)
    }

    override fun setMessage(messageResource: Int) {
        builder.setMessage(messageResource)
    }

    override fun setItems(items: List<CharSequence>, onItemSelected: (dialog: DialogInterface, item: CharSequence, index: Int) -> Unit) {
        builder.setItems(items.toTypedArray()) { dialog, which -> onItemSelected(dialog, items[which], which) }
    }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun build(): AlertDialog = builder.create()

    override fun show(): AlertDialog = builder.show()
}

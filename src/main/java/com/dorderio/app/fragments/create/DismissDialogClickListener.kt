/*
 * Click listener that dismisses the dialog in the shared reference, if there is one. It does
 * nothing once the reference has been cleared to null.
 */
package com.dorderio.app.fragments.create

import android.content.DialogInterface
import android.view.View
import com.dorderio.core.util.dismissSafely
import kotlin.jvm.internal.Ref

internal class DismissDialogClickListener(private val ref: Ref.ObjectRef<DialogInterface?>) : View.OnClickListener {
    override fun onClick(v: View?) {
        ref.element?.dismissSafely()
    }
}

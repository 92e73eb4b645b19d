/*
 * Dismiss listener that nulls the shared dialog reference, so listeners holding the same reference
 * then skip dismissing.
 */
package com.dorderio.app.fragments.create

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class OnDismissClearDialog(private val ref: Ref.ObjectRef<DialogInterface?>) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) {
        ref.element = null
    }
}

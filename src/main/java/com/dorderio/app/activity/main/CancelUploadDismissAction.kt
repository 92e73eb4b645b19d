/*
 * No-op dismiss callback that ignores the dialog when invoked.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object CancelUploadDismissAction : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) = Unit
}

/*
 * Dismiss handler that does nothing, kept as a single shared object.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object SaveAndExitDismissAction : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {}
}

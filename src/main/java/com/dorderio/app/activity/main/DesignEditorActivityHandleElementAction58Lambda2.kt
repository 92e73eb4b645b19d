/*
 * A dialog callback that ignores its argument and does nothing. One shared instance is exposed as
 * INSTANCE.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class DesignEditorActivityHandleElementAction58Lambda2 : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
    }

    companion object {
        @JvmField
        val INSTANCE = DesignEditorActivityHandleElementAction58Lambda2()
    }
}

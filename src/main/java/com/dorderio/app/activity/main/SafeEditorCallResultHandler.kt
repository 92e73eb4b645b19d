/*
 * Receives the sign-in outcome: on true it re-runs the stored editor call, and on false it shows a
 * failure toast lazily through SafeEditorCallToastAction.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.showContextToastLazy

class SafeEditorCallResultHandler(val outer: SafeEditorCallWithResult) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            outer.call()
        }
        else
            showContextToastLazy(outer.activity, SafeEditorCallToastAction(this))
    }
}

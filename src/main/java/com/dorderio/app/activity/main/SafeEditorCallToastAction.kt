/*
 * Builds and shows the failure toast: the terrible-failure text and the try-again text, joined by
 * a newline, on the activity reached through the result handler.
 */
package com.dorderio.app.activity.main

import resources.getString as string
import com.dorderio.core.util.iToast as showContextToast
import com.dorderio.flyers.R

class SafeEditorCallToastAction(val outer: SafeEditorCallResultHandler) : () -> Unit {
    override fun invoke() {
        outer.outer.activity.showContextToast(string(R.string.terrible_failure) + '\n' + string(R.string.please_try_again_soon))
    }
}

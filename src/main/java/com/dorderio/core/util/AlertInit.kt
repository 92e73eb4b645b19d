package com.dorderio.core.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder as DialogBuilder

/**
 * A dialog with [message] and [title] whose buttons and the rest are set up by the caller's block,
 * which the screens name [onInit] or [block] (both run when both are given); see [Context.alert].
 */
fun Context.alertWithInit(
    message: CharSequence,
    title: CharSequence? = null,
    onInit: (DialogBuilder<out AlertDialog>.() -> Unit)? = null,
    block: (DialogBuilder<out AlertDialog>.() -> Unit)? = null
): DialogBuilder<AlertDialog>? = alert(message, title) {
    onInit?.invoke(this)
    block?.invoke(this)
}

package com.dorderio.core.util

import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder as DialogBuilder

/**
 * Shows the dialog with the test keys [positiveKey], [negativeKey] and [neutralKey] as the content
 * descriptions of its buttons (see [showDialogWithContentDescriptions]). When showing failed, the
 * dialog is still built and returned, not shown.
 */
fun DialogBuilder<out AlertDialog>?.showWithKeys(
    positiveKey: String,
    negativeKey: String = "popup.button.cancel",
    neutralKey: String = negativeKey
): AlertDialog = showDialogWithContentDescriptions(this, positiveKey, negativeKey, neutralKey)
    ?: checkNotNull(this) { "There is no dialog to show" }.build()

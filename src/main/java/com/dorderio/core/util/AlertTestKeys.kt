package com.dorderio.core.util

import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder as DialogBuilder

/**
 * Shows the dialog with the test keys [positiveButtonTestKey], [negativeButtonTestKey] and
 * [neutralButtonTestKey] as its buttons' content descriptions; see [showWithContentDescriptions].
 */
fun DialogBuilder<out AlertDialog>?.showWithTestKeys(
    positiveButtonTestKey: String = "popup.button.ok",
    negativeButtonTestKey: String = "popup.button.cancel",
    neutralButtonTestKey: String = "popup.button.cancel"
): AlertDialog? = showWithContentDescriptions(positiveButtonTestKey, negativeButtonTestKey, neutralButtonTestKey)

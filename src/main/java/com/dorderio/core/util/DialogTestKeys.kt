package com.dorderio.core.util

import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder as DialogBuilder

/**
 * Shows the dialog with [positive], [negative] and [neutral] as the content descriptions (test
 * keys) of its buttons; see [showWithContentDescriptions]. Null when there was nothing to show.
 */
fun DialogBuilder<out AlertDialog>?.withTestKeys(
    positive: String = "popup.button.ok",
    negative: String = "popup.button.cancel",
    neutral: String = "popup.button.cancel"
): AlertDialog? = showWithContentDescriptions(positive, negative, neutral)

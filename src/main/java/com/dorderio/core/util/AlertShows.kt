package com.dorderio.core.util

import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder

/**
 * Shows the dialog of this builder (see [showWithContentDescriptions]); null when there is none or
 * it can't be shown.
 */
fun AlertBuilder<out AlertDialog>?.showSafely(): AlertDialog? = showWithContentDescriptions()

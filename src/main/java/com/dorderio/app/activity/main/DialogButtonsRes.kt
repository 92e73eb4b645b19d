package com.dorderio.app.activity.main

import android.content.DialogInterface
import androidx.annotation.StringRes
import org.jetbrains.anko.AlertBuilder

/** The dialog's negative button, labelled by the string resource [textRes]; see [AlertBuilder.negativeButton]. */
fun AlertBuilder<*>.negativeButtonRes(@StringRes textRes: Int, onClicked: (dialog: DialogInterface) -> Unit) =
    negativeButton(textRes, onClicked)

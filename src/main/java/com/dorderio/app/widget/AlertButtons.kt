package com.dorderio.app.widget

import android.content.DialogInterface
import androidx.annotation.StringRes
import org.jetbrains.anko.AlertBuilder

/** The dialog's positive button, titled [buttonTextResource]; see [AlertBuilder.positiveButton] */
fun AlertBuilder<*>.positive(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
    positiveButton(buttonTextResource, onClicked)

/** The dialog's negative button, titled [buttonTextResource]; see [AlertBuilder.negativeButton] */
fun AlertBuilder<*>.negative(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
    negativeButton(buttonTextResource, onClicked)

package com.dorderio.app.utilities

import android.content.DialogInterface
import androidx.annotation.StringRes
import org.jetbrains.anko.AlertBuilder

// The names the app's dialog callbacks give the buttons of an Anko dialog builder.

/** The dialog's positive button, titled [textId]; [onClicked] runs when it is tapped. */
fun AlertBuilder<*>.button(@StringRes textId: Int, onClicked: (DialogInterface) -> Unit) =
    positiveButton(textId, onClicked)

/** The dialog's positive button, titled [textId]; [onClicked] runs when it is tapped. */
fun AlertBuilder<*>.setPositiveButton(@StringRes textId: Int, onClicked: (DialogInterface) -> Unit) =
    positiveButton(textId, onClicked)

/** The dialog's negative button, titled [textId]; [onClicked] runs when it is tapped. */
fun AlertBuilder<*>.setNegativeButton(@StringRes textId: Int, onClicked: (DialogInterface) -> Unit) =
    negativeButton(textId, onClicked)

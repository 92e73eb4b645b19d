package c7

import android.content.DialogInterface
import androidx.annotation.StringRes
import org.jetbrains.anko.AlertBuilder

/** [AlertBuilder.neutralPressed]: the dialog's neutral button, titled [buttonText] */
fun AlertBuilder<*>.a(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) =
    neutralPressed(buttonText, onClicked)

/** [AlertBuilder.negativeButton]: the dialog's negative button, titled [buttonTextResource] */
fun AlertBuilder<*>.e(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
    negativeButton(buttonTextResource, onClicked)

package c7

import android.content.DialogInterface
import androidx.annotation.StringRes
import org.jetbrains.anko.AlertBuilder

/** [AlertBuilder.neutralButton]: the dialog's neutral button, titled [buttonTextResource] */
fun AlertBuilder<*>.d(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
    neutralButton(buttonTextResource, onClicked)

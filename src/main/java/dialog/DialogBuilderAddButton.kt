package dialog

import android.content.DialogInterface
import androidx.annotation.StringRes

/** Adds the dialog's main button [textRes], which runs [onClicked] */
fun DialogBuilder.addButton(@StringRes textRes: Int, onClicked: (DialogInterface) -> Unit) = positiveButton(textRes, onClicked)

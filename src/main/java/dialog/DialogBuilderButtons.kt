package dialog

import android.content.DialogInterface
import androidx.annotation.StringRes

/*
 * The buttons of a dialog being built, under the short names the dialog callbacks of the export
 * and payment screens use: [b] the main (positive) one, [d] the neutral one, [e] the negative one.
 */

/** Adds the dialog's main button [textRes], which runs [onClicked] */
fun DialogBuilder.b(@StringRes textRes: Int, onClicked: (DialogInterface) -> Unit) = positiveButton(textRes, onClicked)

/** Adds the dialog's neutral button [textRes], which runs [onClicked] */
fun DialogBuilder.d(@StringRes textRes: Int, onClicked: (DialogInterface) -> Unit) = neutralButton(textRes, onClicked)

/** Adds the dialog's negative button [textRes], which runs [onClicked] */
fun DialogBuilder.e(@StringRes textRes: Int, onClicked: (DialogInterface) -> Unit) = negativeButton(textRes, onClicked)

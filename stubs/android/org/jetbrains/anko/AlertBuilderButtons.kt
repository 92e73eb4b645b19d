// Stand-in for Anko Commons' button shortcuts of its dialog builder (org.jetbrains.anko:anko-commons
// 0.10.8, not served): the yes and no buttons, labelled with the platform's own strings.
package org.jetbrains.anko

import android.content.DialogInterface

/** A positive button labelled "yes" (the platform's `android.R.string.yes`). */
fun AlertBuilder<*>.yesButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.yes, handler)

/** A negative button labelled "no" (the platform's `android.R.string.no`). */
fun AlertBuilder<*>.noButton(handler: (dialog: DialogInterface) -> Unit) =
    negativeButton(android.R.string.no, handler)

/** A positive button labelled "OK" (the platform's `android.R.string.ok`). */
fun AlertBuilder<*>.okButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.ok, handler)

/*
 * Contact-button handler that ignores the dialog and runs the action its caller supplied.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

class SuggestContactContactClick(
    private val onContactClick: () -> Unit
) : (DialogInterface) -> Unit {
        override operator fun invoke(ignore: DialogInterface) {
            onContactClick()
        }
}

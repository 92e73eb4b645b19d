/*
 * Gives the performance dialog one OK button that does nothing but close.
 */
package com.dorderio.app.fragments.tour

import dialog.DialogBuilder
import dialog.addButton

object RateAppPerformanceDialogBuilder : (DialogBuilder) -> Unit {
    override fun invoke(builder: DialogBuilder) {
        builder.addButton(android.R.string.ok) {}
    }
}

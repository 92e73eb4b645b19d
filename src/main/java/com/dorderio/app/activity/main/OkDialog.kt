/*
 * Adds an OK positive button whose click handler does nothing itself.
 */
package com.dorderio.app.activity.main

import dialog.DialogBuilder

object OkDialog : (DialogBuilder) -> Unit {
    override fun invoke(db: DialogBuilder) {
        db.positiveButton(android.R.string.ok) { }
    }
}

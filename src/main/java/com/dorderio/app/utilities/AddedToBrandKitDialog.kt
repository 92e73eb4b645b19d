/*
 * Configures a dialog with a single OK button whose click runs
 * ADDED_TO_BRAND_KIT_DISMISS_LISTENER.
 */
package com.dorderio.app.utilities

import dialog.DialogBuilder

val ADDED_TO_BRAND_KIT_DIALOG: DialogBuilder.() -> Unit = {
    positiveButton(android.R.string.ok, ADDED_TO_BRAND_KIT_DISMISS_LISTENER)
}

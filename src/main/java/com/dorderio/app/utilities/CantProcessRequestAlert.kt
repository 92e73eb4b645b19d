/*
 * Configures a dialog with a single OK button whose click runs
 * CANT_PROCESS_REQUEST_DISMISS_LISTENER.
 */
package com.dorderio.app.utilities

import dialog.DialogBuilder

val CANT_PROCESS_REQUEST_ALERT: DialogBuilder.() -> Unit = {
    positiveButton(android.R.string.ok, CANT_PROCESS_REQUEST_DISMISS_LISTENER)
}

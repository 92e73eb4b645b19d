/*
 * Dialog listener with an empty body, so invoking it has no effect.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

val CANT_PROCESS_REQUEST_DISMISS_LISTENER: (DialogInterface) -> Unit = { }

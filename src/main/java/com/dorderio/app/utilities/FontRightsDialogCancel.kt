/*
 * Dialog handler that ignores its interface and does nothing.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

val FontRightsDialogCancel = { _: DialogInterface -> }

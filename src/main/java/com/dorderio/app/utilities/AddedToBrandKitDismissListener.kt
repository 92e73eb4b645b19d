/*
 * Dialog listener with an empty body, so invoking it has no effect.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

val ADDED_TO_BRAND_KIT_DISMISS_LISTENER: (DialogInterface) -> Unit = { }

package com.dorderio.app.utilities

import android.content.Context

/*
 * The connection checks of SupportKt.kt ([Context.pingExternal], [Context.pingInternal]) with the
 * context as first argument, as the dialogs that retry a failed request call them.
 */

/** Asks a host outside the app's servers whether the device is online; [callback] gets the answer */
fun pingExternal(context: Context, callback: (reachable: Boolean) -> Unit) {
    context.pingExternal(callback = callback)
}

/** Asks the app's own servers whether they answer; [callback] gets the answer */
fun pingInternal(context: Context, callback: (reachable: Boolean) -> Unit) {
    context.pingInternal(callback = callback)
}

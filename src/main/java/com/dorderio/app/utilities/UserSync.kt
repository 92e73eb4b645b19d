package com.dorderio.app.utilities

import android.content.Context

/**
 * Fetches the signed-in user's details again ([fetchUserDetails]); [onDone] runs when the fetch
 * ends, whether or not it brought them, and at once without a context.
 */
fun Context?.syncUser(onDone: () -> Unit) {
    val context = this ?: return onDone()
    context.fetchUserDetails(onDone)
}

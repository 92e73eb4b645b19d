package com.dorderio.app.utilities

import com.facebook.CallbackManager

/** Stops this callback manager from getting Facebook's sign-in results; see [unregisterFbCallback]. */
fun CallbackManager?.unregisterFbCallback(): Throwable? = unregisterFbCallback(this)

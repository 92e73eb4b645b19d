@file:JvmName("AsyncContextsKt")

package com.dorderio.app.utilities

import org.jetbrains.anko.AnkoAsyncContext
import java.lang.ref.WeakReference

/**
 * The weak reference to the object a background task ([com.dorderio.core.util.doAsync]) runs for,
 * under the name the pinging code reads it by; see [AnkoAsyncContext.weakRef].
 */
val <T> AnkoAsyncContext<T>.contextReference: WeakReference<T>
    get() = weakRef

@file:JvmName("CoroutinesKt")

package com.dorderio.core.util

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import helpers.findActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import logging.logException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The scope of work that belongs to the app rather than to a screen (it is never cancelled): on
 * the main thread, and a failing coroutine does not cancel the others.
 */
private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * The coroutine scope that [owner]'s work belongs to, so that it ends with [owner]: the lifecycle
 * scope of a lifecycle owner (an activity, a fragment), of the activity of a context or of the
 * owner of a view; the app's scope for anything else (a service, the application, null).
 */
fun scopeOf(owner: Any?): CoroutineScope {
    val lifecycleOwner = when (owner) {
        is LifecycleOwner -> owner
        is View -> ViewTreeLifecycleOwner.get(owner) ?: owner.context.findActivity() as? LifecycleOwner
        is Context -> owner.findActivity() as? LifecycleOwner
        else -> null
    }

    return lifecycleOwner?.lifecycleScope ?: appScope
}

/**
 * Launches [block] in this scope with [context] added; a throwable it throws is logged and
 * reported instead of reaching the scope, so that it neither crashes the app nor cancels the
 * scope's other work.
 */
fun CoroutineScope.launchSafely(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    launch(context) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(t)
        }
    }

/** Launches [block] on the main thread, running it at once (until it suspends) when already there. */
fun CoroutineScope.launchUiNow(block: suspend CoroutineScope.() -> Unit): Job =
    launch(Dispatchers.Main.immediate, block = block)

/**
 * Launches [block] in the scope of this context ([scopeOf]): on the main thread when [onMain],
 * else on the pool for blocking work.
 */
fun Context.scope(onMain: Boolean, block: suspend CoroutineScope.() -> Unit): Job =
    scopeOf(this).launch(if (onMain) Dispatchers.Main else Dispatchers.IO, block = block)

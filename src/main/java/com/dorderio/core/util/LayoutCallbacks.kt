package com.dorderio.core.util

import android.view.View
import androidx.fragment.app.Fragment
import support.LayoutChangeSubscription

/*
 * Call forms of the layout callbacks of LayoutChangesKt.kt.
 */

/**
 * Runs [onLayout] on each layout of this view (see [onGlobalLayout]), skipping layouts while the
 * view is not shown when [skipWhenHidden] is set. With a [condition], it runs only once, the first
 * time the condition holds. The subscription ends the callback.
 */
fun <V : View> V.onLayoutChange(
    condition: (V.() -> Boolean)? = null,
    skipWhenHidden: Boolean = false,
    onLayout: (V) -> Unit
): LayoutChangeSubscription? = onGlobalLayout(
    null,
    { (!skipWhenHidden || isShown) && (condition == null || condition()) },
    condition == null,
    onLayout
)

/** [onLaidOut] that waits for [condition] to hold as well */
fun <V : View> V.onLaidOutWhen(fragment: Fragment?, condition: (V) -> Boolean, onLayout: V.() -> Unit): LayoutChangeSubscription? =
    onGlobalLayout(fragment, { isLaidOutWithSize && condition(this) }, false, onLayout)

/** [onLaidOutWhen] without a fragment to check */
fun <V : View> V.onLaidOutWhen(condition: (V) -> Boolean, onLayout: V.() -> Unit): LayoutChangeSubscription? =
    onLaidOutWhen(null, condition, onLayout)

/** [onLaidOut] of [view] */
@JvmName("onLaidOutOf")
fun <V : View> onLaidOut(view: V, onLayout: (V) -> Unit): LayoutChangeSubscription? = view.onLaidOut(onLayout)

package com.dorderio.core.util

import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import logging.logException as logThrowable
import support.LayoutChangeSubscription
import extensions.isAlive as isActive
import helpers.hostActivity as activityOf
import java.lang.ref.WeakReference

/** If a [fragmentRef] is provided this check also fails once the fragment is gone or no longer active */
fun View.isLayoutStale(fragmentRef: WeakReference<Fragment>?): Boolean {
    // Stale when no activity can be found from the context or it is destroyed.
    if (context?.activityOf?.takeUnless { it.isDestroyed } == null)
        return true

    fragmentRef?.let {
        // A fragment already collected counts as inactive.
        if (it.get()?.isActive != true)
            return true
    }

    return false
}

/**
 * Either dimension above zero is enough. If isLaidOut throws, the size alone decides.
 */
val View.isLaidOutWithSize: Boolean get() = try {
    isLaidOut && (width > 0 || height > 0)
} catch (e: Throwable) {
    logThrowable(6, e)
    width > 0 || height > 0
}

/**
 * Runs [onLayout] right away when the activity is ready, [condition] holds and [fragment] is active,
 * otherwise on the next global layout where the view is not stale and the same checks pass. Unless
 * [continuous] is set, the listener is removed after the first run. A fragment whose view tag
 * contains EXECUTE_LAYOUT_CHANGES_IMMEDIATELY gets [onLayout] executed at once.
 */
fun <V : View> V.onGlobalLayout(
    fragment: Fragment?,
    condition: (V.() -> Boolean)? = null,
    continuous: Boolean = false,
    onLayout: (V) -> Unit
): LayoutChangeSubscription? {
    // Checked before everything else: no listener is added and null is returned.
    if (fragment?.view?.tag?.toString()?.contains("EXECUTE_LAYOUT_CHANGES_IMMEDIATELY") == true) {
        onLayout(this)
        return null
    }

    // A one-shot call that can run now returns null, as there is nothing to unsubscribe.
    if (!continuous) {
        val activity = toolbarActivity

        if ((activity == null || !activity.awaitingLayout && activity.isLayoutReady())
            && (condition == null || condition(this))
            && (fragment == null || fragment.isActive)) {
            onLayout(this)
            return null
        }
    }

    val subscription = LayoutChangeSubscription()

    val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        // Weak references, so the observer does not keep the view or the fragment alive.
        val viewRef = WeakReference(this@onGlobalLayout)
        val fragmentRef = fragment?.let { WeakReference(it) }

        override fun onGlobalLayout() {
            val view = viewRef.get()

            if (view != null && !view.isLayoutStale(fragmentRef)) {
                val activity = view.toolbarActivity

                if ((activity == null || activity.isLayoutReady()) && (condition == null || condition(view))) {
                    // Cleared so later calls can run at once instead of waiting for a layout.
                    view.toolbarActivity?.awaitingLayout = false

                    // Unsubscribed before onLayout, so a layout that onLayout triggers cannot run
                    // it again.
                    if (!continuous)
                        subscription.unsubscribe(view, this)

                    onLayout(view)
                }
            } else
                subscription.unsubscribe(view, this)
        }
    }

    val attachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewDetachedFromWindow(v: View) {
            // Detaching from the window ends the subscription.
            subscription.unsubscribe(v, attachStateChangeListener = this)
        }

        override fun onViewAttachedToWindow(v: View) {}
    }

    // Only weak references are stored; the view and its observer hold the listeners.
    subscription.globalLayoutListenerRef = WeakReference(globalLayoutListener)
    subscription.attachStateChangeListenerRef = WeakReference(attachStateChangeListener)

    val activity = toolbarActivity

    // In continuous mode this runs now as well as on every later layout.
    if ((activity == null || !activity.awaitingLayout && activity.isLayoutReady())
        && (condition == null || condition(this))
        && (fragment == null || fragment.isActive)) {
        onLayout(this)
    }

    viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    addOnAttachStateChangeListener(attachStateChangeListener)

    return subscription
}

/** Same as [onGlobalLayout] without a fragment to check */
fun <V : View> V.onGlobalLayout(
    condition: (V.() -> Boolean)? = null,
    continuous: Boolean = false,
    onLayout: V.() -> Unit
): LayoutChangeSubscription? = onGlobalLayout(null, condition, continuous, onLayout)

/**
 * Runs [onLayout] once the view is laid out with a size, see [onGlobalLayout]; the view is both the
 * receiver and the argument of [onLayout], as callers name it either way
 */
fun <V : View> V.onLaidOut(fragment: Fragment?, onLayout: V.(V) -> Unit) = onGlobalLayout(fragment, { isLaidOutWithSize }, false) { it.onLayout(it) }

/** Runs [onLayout] once the view is laid out with a size, see [onGlobalLayout] */
fun <V : View> V.onLaidOut(onLayout: V.() -> Unit) = onLaidOut(null) { onLayout() }

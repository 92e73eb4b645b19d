/*
 * Shows toasts from contexts, fragments and views, and tracks the recent ones so they can be
 * cancelled together. Toasts shown from a context are added to Toaster.currentToasts for five
 * seconds, and eatAllToasts cancels and clears everything in that list. Both access it under a
 * lock on Toaster. The view variant places its toast next to the view and returns whether it was
 * shown, which makes it usable as a long-click result through placeToaster.
 */
@file:JvmName("ToasterKt")

package com.dorderio.core.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.Toaster
import helpers.findActivity
import resources.getString as getStringRes
import logging.logException as logThrowable
import com.dorderio.core.base.onUiThread as runOnUiThread
import toast.ToastAttachListener
import toast.ToastHolder
import extensions.lifecycleActivity

fun Context.eatAllToasts(andDo: (() -> Unit)?) {
    // Cancelling, clearing and the callback all run on the UI thread, and the callback runs after
    // the lock is released.
    runOnUiThread {
        synchronized(Toaster) {
            Toaster.currentToasts.forEach {
                // Errors are caught per toast, so one failing cancel does not stop the rest from
                // being cancelled.
                try {
                    it.cancel()
                } catch (e: Throwable) {
                    logThrowable(6, e)
                }
            }
            Toaster.currentToasts.clear()
        }

        andDo?.invoke()
    }
}

/**
 * Nothing is shown when the fragment has no activity.
 */
fun Fragment.iToast(message: CharSequence?) = lifecycleActivity?.iToast(message)

fun Fragment.iToast(@StringRes messageRes: Int?) = iToast(messageRes?.let { getStringRes(it) })

/** [iToast] of a string resource, under the name the Java screens call (`ToasterKt.toast(fragment, res)`) */
fun Fragment.toast(@StringRes messageRes: Int) = iToast(messageRes)

/** [iToast] of [message] in [fragment]'s activity, under the name the Java screens call (`ToasterKt.showFragmentToast(fragment, text)`) */
fun showFragmentToast(fragment: Fragment, message: CharSequence?) = fragment.iToast(message)

fun Context?.iToast(message: CharSequence?) {
    if (this != null && message != null) {
        try {
            runOnUiThread {
                // Falls back to the application context when no activity is found. In that case
                // the destroyed and finishing checks below pass.
                val activity = findActivity()
                val context = activity ?: applicationContext
                var duration = Toast.LENGTH_LONG

                if (activity?.isDestroyed != true && !(activity?.isFinishing == true)) {
                    try {
                        // Short duration only for short messages with few words
                        if (message.length < 30 && message.split(' ').dropLastWhile { it.isEmpty() }.toTypedArray().size < 8)
                            // For example, "Saved" (5 characters, 1 word) is short, while a
                            // message of 30 or more characters, or 8 or more words, stays long.
                            duration = Toast.LENGTH_SHORT

                        val androidToast = Toast.makeText(context, message, duration)
                        ToastHolder.attachContext(androidToast.view, ToastAttachListener(context, androidToast))
                        val toast = ToastHolder(context, androidToast)

                        toast.toast.show()

                        synchronized(Toaster) {
                            Toaster.currentToasts.add(toast)
                        }

                        // Only toasts from the last five seconds stay cancellable by eatAllToasts.
                        runDelayed(5000L) {
                            synchronized(Toaster) {
                                Toaster.currentToasts.remove(toast)
                            }
                        }
                    } catch (e: Throwable) {
                        logThrowable(6, e)
                    }
                }
            }
        } catch (e: Throwable) {
            // Catches failures in scheduling the UI-thread work; failures inside it are caught by
            // the inner handler.
            logThrowable(6, e)
        }
    }
}

fun Context?.iToast(@StringRes messageRes: Int?) {
    if (this != null && messageRes != null)
        iToast(getStringRes(messageRes))
}

fun View.iToast(@StringRes messageRes: Int): Boolean = iToast(getStringRes(messageRes))

@SuppressLint("ShowToast", "RtlHardcoded")
fun View.iToast(message: CharSequence): Boolean {
    // A blank message shows nothing and returns false, so a long click is not consumed.
    if (message.isBlank()) return false

    val toaster = try {
        val androidToast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        ToastHolder.attachContext(androidToast.view, ToastAttachListener(context, androidToast))
        ToastHolder(context, androidToast)
    } catch (e: Throwable) {
        logThrowable(6, e)
        null
    } ?: return false

    val windowRect = Rect()
        .apply { context.findActivity()?.window?.decorView?.getWindowVisibleDisplayFrame(this) }
    val location = IntArray(2)
    getLocationInWindow(location)
    // The view's position is taken relative to the visible window frame, which is the frame the
    // toast offsets are measured from.
    val offsetX = location[0] - windowRect.left
    val offsetY = location[1] - windowRect.top
    val displayMetrics = resources.displayMetrics
    val widthSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.UNSPECIFIED)
    val heightSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.UNSPECIFIED)

    toaster.view?.run {
        measure(widthSpec, heightSpec)

        // The toast is measured with the screen size but capped to the window, so a wide message
        // cannot push the toast outside it.
        val contentWidth = measuredWidth.coerceAtMost(windowRect.width())
        val contentHeight = measuredHeight.coerceAtMost(windowRect.height())
        val widthDifference = this@iToast.width - contentWidth
        // Centres the toast over the view. For example, a view at x 100 with width 200 and a toast
        // 120 wide gives x = 100 + 40 = 140.
        val x = offsetX + widthDifference / 2
        // When there is room above mid-screen, the toast goes below the view; otherwise it goes
        // above. For example, with offsetY 200, view height 50, toast height 40 and a 2000-pixel
        // screen: 160 < 1000, so y = 50 + 200 + 20 = 270.
        val y = (if (offsetY - contentHeight < displayMetrics.heightPixels / 2) this@iToast.height + offsetY else offsetY - contentHeight * 2) + contentHeight / 2

        // Centred horizontally only when it fills the window width from the left edge
        toaster.toast.setGravity(Gravity.TOP or if (x > 0 || contentWidth < windowRect.width()) Gravity.LEFT else Gravity.CENTER_HORIZONTAL, x, y)
    }

    toaster.toast.show()
    // True lets a long-click listener consume the click.
    return true
}

fun View.placeToaster(@StringRes messageRes: Int) {
    // Replaces any long-click listener the view had. The toast's result decides whether the long
    // click is consumed.
    setOnLongClickListener {
        iToast(messageRes)
    }
}

fun View.placeToaster(message: CharSequence) {
    setOnLongClickListener {
        iToast(message)
    }
}

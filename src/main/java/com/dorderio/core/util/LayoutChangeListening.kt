package com.dorderio.core.util

import android.view.View
import androidx.fragment.app.Fragment
import support.LayoutChangeSubscription

/**
 * Runs [onChange] each time this view is laid out again (its size or content changed), for as
 * long as the view is attached and [fragment] has its view ([onGlobalLayout], continuous).
 */
fun <V : View> V.onChanged(fragment: Fragment?, onChange: V.() -> Unit): LayoutChangeSubscription? =
    onGlobalLayout(fragment, null, true, onChange)

/**
 * Runs [onLayout] on this view once it is laid out with a size, unless [fragment] has lost its
 * view by then ([onLaidOut], with the view as the receiver of [onLayout]).
 */
fun <V : View> V.onLaidOutIn(fragment: Fragment?, onLayout: V.() -> Unit): LayoutChangeSubscription? =
    onGlobalLayout(fragment, { isLaidOutWithSize }, false, onLayout)

package com.dorderio.core.util

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/*
 * Call forms of the inflating and text watching helpers of HelpersKt.kt.
 */

/** [Activity.inflateView] of [activity] */
@JvmName("inflateViewIn")
fun inflateView(activity: Activity, layoutId: Int): View = activity.inflateView(layoutId)

/** [ViewGroup.inflateView] of [parent]: added to it when [add], else not attached to it */
@JvmName("inflateViewFor")
fun inflateView(parent: ViewGroup, layoutId: Int, add: Boolean = false): View = parent.inflateView(layoutId, add)

/** [TextView.addTextChangeListener] of [view] */
@JvmName("addTextChangeListenerTo")
fun addTextChangeListener(view: TextView, listener: (CharSequence, Int, Int, Int) -> Unit): TextWatcher =
    view.addTextChangeListener(listener)

/** [TextView.addTextWatcher] with [onChange] called on each change and [onEdited] after it */
fun TextView.setTextChangeListener(
    onChange: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    onEdited: ((Editable) -> Unit)? = null
): TextWatcher = addTextWatcher(onTextChanged = onChange, afterTextChanged = onEdited)

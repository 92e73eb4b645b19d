package com.dorderio.core.util

import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

/*
 * Calls on views under the names some screens use.
 */

/** The text the view shows, "" when none; see [textString]. */
fun TextView.textValue(): String = textString

/** Calls [listener] with the text each time it changes; see [addTextChangeListener]. */
fun TextView.onTextChanged(listener: (CharSequence?) -> Unit): TextWatcher =
    addTextChangeListener { text, _, _, _ -> listener(text) }

/** Sets the view's content description (the key the tests find it by) to the string [descriptionRes]. */
fun View.contentDescription(@StringRes descriptionRes: Int) {
    contentDescription = context.getString(descriptionRes)
}

/**
 * The view of [layoutRes], laid out for this group (attached to it with [attachToRoot]); see [inflateView]. No layout (0,
 * as the video editor has no layers layout) adds nothing: the group itself is given.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View = if (layoutRes == 0) this else inflateView(layoutRes, attachToRoot)

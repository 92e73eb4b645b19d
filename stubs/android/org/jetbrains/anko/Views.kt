// Stand-in for Anko Commons' view helpers (org.jetbrains.anko:anko-commons 0.10.8, not served):
// typed view lookup, write-only colour/image/text resource properties, paddings and a depth-first
// walk over a view's descendants.
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat

private const val NO_GETTER = "Property does not have a getter"

/** The view with [id], which must exist. */
inline fun <reified T : View> View.find(@IdRes id: Int): T = findViewById(id) as T

/** The view with [id], or null when there is none (or it is of another type). */
inline fun <reified T : View> View.findOptional(@IdRes id: Int): T? = findViewById<View>(id) as? T

/** The background colour; reads the colour of a plain colour background, else transparent. */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

/** Sets the background to the colour resource given. */
var View.backgroundColorResource: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw AnkoException(NO_GETTER)
    set(colorId) = setBackgroundColor(ContextCompat.getColor(context, colorId))

var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

/** Sets the image to the drawable resource given. */
var ImageView.imageResource: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw AnkoException(NO_GETTER)
    set(value) = setImageResource(value)

/** Sets the text to the string resource given. */
var TextView.textResource: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw AnkoException(NO_GETTER)
    set(value) = setText(value)

/**
 * Every descendant of this view, depth first: each child comes before its own children. The view
 * itself is not part of the sequence; a view that is not a group has no descendants.
 */
fun View.childrenRecursiveSequence(): Sequence<View> = sequence {
    val group = this@childrenRecursiveSequence as? ViewGroup ?: return@sequence
    val stack = ArrayDeque<View>()
    for (i in group.childCount - 1 downTo 0) stack.addLast(group.getChildAt(i))
    while (stack.isNotEmpty()) {
        val view = stack.removeLast()
        yield(view)
        if (view is ViewGroup)
            for (i in view.childCount - 1 downTo 0) stack.addLast(view.getChildAt(i))
    }
}

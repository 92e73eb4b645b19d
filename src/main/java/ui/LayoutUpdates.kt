package ui

import android.view.View

/**
 * Runs [update] on this view (typically changing its layout parameters), then lays it out again;
 * nothing happens for a null view or one without layout parameters.
 */
fun <V : View> V?.updateLayout(update: V.() -> Unit) {
    val view = this ?: return
    if (view.layoutParams == null)
        return
    view.update()
    view.layoutParams = view.layoutParams
}

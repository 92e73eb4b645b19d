/*
 * Detaches the secondary tools view from its parent, if it has one, and then clears all of the
 * activity's text watchers.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup

class RemoveSecondaryToolsAction(private val view: View, private val activity: EditorActivity) : () -> Unit {
    override fun invoke() {
        (view.parent as? ViewGroup)?.removeView(view)
        activity.textWatchers.clear()
    }
}

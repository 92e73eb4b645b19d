/*
 * Shared click listener that posts a cmdUndo event on each click.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.model.Event

object UndoClickListener : View.OnClickListener {
    override fun onClick(it: View) {
        Event("cmdUndo").post()
    }
}

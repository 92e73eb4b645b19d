/*
 * Shared click listener that posts a cmdRedo event on each click.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.model.Event

object RedoClickListener : View.OnClickListener {
    override fun onClick(it: View) {
        Event("cmdRedo").post()
    }
}

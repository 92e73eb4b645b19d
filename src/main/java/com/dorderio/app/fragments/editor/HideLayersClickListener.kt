/*
 * Shared click listener that posts a cmdHideLayers event on each click.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.model.Event

object HideLayersClickListener : View.OnClickListener {
    override fun onClick(it: View) {
        Event("cmdHideLayers").post()
    }
}

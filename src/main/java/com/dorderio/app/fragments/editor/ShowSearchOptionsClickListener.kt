/*
 * Shared click listener that posts "cmdShowSearchOptions" on every click, whatever view was
 * clicked.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.model.Event

object ShowSearchOptionsClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        Event("cmdShowSearchOptions").post3(0)
    }
}

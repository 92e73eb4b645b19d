/*
 * Handles taps on the main floating action button by posting a "cmdFabPressed" Event with 0L,
 * ignoring which view was clicked; the private constructor makes instance the only object.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.Event

class FabClickListener private constructor() : View.OnClickListener {
    companion object {
        val instance = FabClickListener()
    }

    override fun onClick(v: View?) {
        Event("cmdFabPressed").post(0L)
    }
}

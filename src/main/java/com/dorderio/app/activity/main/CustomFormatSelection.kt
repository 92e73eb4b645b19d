package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity

/**
 * A screen from which the user can start a design in a size of their own (the custom format
 * dialog). When the dialog, opened over [hostActivity], has added the size, the selection is over
 * and the lists of formats are told that the user's formats changed.
 */
interface CustomFormatSelection {
    /** Whether a custom format is being chosen from this screen */
    var isCustomFormatEnabled: Boolean

    /** The activity the screen is shown in */
    val hostActivity: ToolbarActivity?

    fun onEventMainThread(event: Event) {
        // The dialog tags its event with the hash code of the activity it was shown over.
        if (event.command == "cmdAddCustomFormat" && event.flag == true && event.number == hostActivity?.hashCode()) {
            isCustomFormatEnabled = false
            Event("cmdNotifyFormatsChanged").post(0L)
        }
    }
}

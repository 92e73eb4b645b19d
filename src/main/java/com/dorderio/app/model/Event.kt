package com.dorderio.app.model

import analytics.Analytics
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.core.base.runDelayed
import de.greenrobot.event.EventBus

class Event(
        val command: String,
        var text: String? = "",
        var number: Int = 0,
        var name: String? = null,
        var data: Any? = null,
        var extra: Any? = null,
        var project: Project? = null,
        var media: Media? = null,
        var pickingFlow: MediaPickingFlow? = null,
        var flag: Boolean? = null,
        var delay: Long? = null
) {
    /**
     * A String argument goes to text, an Int to number, and anything else to data.
     */
    constructor(cmd: String) : this(command = cmd)
    constructor(command: String, data: Any?) : this(command, "", 0, null, data)
    constructor(command: String, text: String) : this(command, text, 0)
    constructor(command: String, number: Int) : this(command, "", number)

    init {
        // Log commands unless they are chatty
        if (!(command == "cmdPhotoUploadProgressUpdate" || command == "cmdPdfConvertProgress" || command == "cmdPdfImportProgress"))
            Analytics.log("Creating event, probably about to post: $command", "#FF5733")
    }

    fun post(delayMillis: Long = 0L) {
        // The same instance is posted after the delay, so changes to its fields before then reach
        // subscribers. A zero or negative delay posts at once.
        if (delayMillis > 0L) runDelayed(delayMillis) {
            EventBus.getDefault().post(this@Event)
        } else EventBus.getDefault().post(this)
    }
}

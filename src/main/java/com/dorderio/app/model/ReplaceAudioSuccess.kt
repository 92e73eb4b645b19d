/*
 * When invoked, announces the replacement part and then passes it to the callback with no error. A
 * part that was not a valid segment before is posted as an added part at its transition index;
 * otherwise the part reports an immediate update.
 */
package com.dorderio.app.model

import android.content.Context

class ReplaceAudioSuccess(
    private val project: VideoProject,
    private val wasInvalid: Boolean,
    private val callback: (VideoPart?, Throwable?) -> Unit,
    private val part: VideoPart
) : Function1<Context, Unit> {
    override fun invoke(p1: Context) {
        if (wasInvalid) {
            Event(
                "cmdAddVideoPart",
                part.positionTime.toString(),
                part.findTransitionIndex(project),
                project = project,
                media = part
            ).post3(0L)
        } else
            part.notifyUpdated(project, true)

        callback(part, null)
    }
}

/*
 * Completes an asynchronous part replacement. On success it puts the new part in the original's
 * slot in project.parts, deletes the new part's reverse file and clears its path, and saves the
 * project if the original was not a valid segment, then schedules ReplaceAudioSuccess through
 * uiThread. On failure it schedules ReplaceAudioFailure with the error.
 */
package com.dorderio.app.model

import android.content.Context
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.jetbrains.anko.uiThread as onMain

import java.io.File

class VideoPartReplaceAudio(
    private val original: VideoPart,
    private val project: VideoProject,
    private val wasInvalid: Boolean,
    private val callback: (VideoPart?, Throwable?) -> Unit
) : Function3<AsyncContext<Context>, VideoPart?, Throwable?, Unit> {
    override fun invoke(p1: AsyncContext<Context>, p2: VideoPart?, p3: Throwable?) {
        if (p2 != null) {
            val part = p2
            project.parts[project.parts.indexOf(original)] = part

            part.reversePath?.let {
                File(it).delete()
                part.reversePath = null
            }

            if (wasInvalid)
                project.saveToPrefs(true)

            p1.onMain(ReplaceAudioSuccess(project, wasInvalid, callback, part))
        } else
            p1.onMain(ReplaceAudioFailure(callback, p3))
    }
}

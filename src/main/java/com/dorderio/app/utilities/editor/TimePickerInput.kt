/*
 * Checks typed time text for a time picker. It parses the text, caps it at max and reformats it.
 * Only when the typed text already matches that formatted form does it move the seek bar and
 * report a final time. It shares the dragging flag with the seek listener, so typing is ignored
 * during a drag.
 */
package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import logging.logDebug
import helpers.millsToFormattedTime
import helpers.timeToMillisOrNull
import kotlin.jvm.internal.Ref

class TimePickerInput(
    private val seekBar: SeekBar,
    val dragging: Ref.BooleanRef,
    private val max: Long,
    private val formatReferenceTime: (() -> Long)?,
    private val listener: (time: Long, final: Boolean) -> Unit,
    private val min: Long,
    private val timeToProgress: TimeToProgress
) : (String) -> String? {

    override fun invoke(text: String): String? {
        // Returns null while the seek bar is being dragged, so text written by the seek listener
        // is not parsed here.
        if (dragging.element)
            return null

        val time = text.timeToMillisOrNull()?.time

        // Input above the maximum is replaced by the maximum
        val formatted = if (max > 0 && formatReferenceTime != null && time != null && time > max) {
            max.millsToFormattedTime(formatReferenceTime.invoke())
        } else if (max > 0 && time != null && time > max) {
            max.millsToFormattedTime()
        } else if (formatReferenceTime != null) {
            time?.millsToFormattedTime(formatReferenceTime.invoke())
        } else {
            time?.millsToFormattedTime()
        }

        // Text that differs from its formatted form is not reported. The caller only gets the
        // formatted string back.
        if (time != null && formatted == text) {
            // A time below min is reported as min and leaves the seek bar alone. Progress counts
            // from min, so at accuracy 0 a time of min + 5000 sets progress 5.
            listener(if (time >= min) {
                seekBar.progress = timeToProgress(time - min)
                "Time picker update final to $time".logDebug()
                time
            } else min, true)
        }

        return formatted
    }
}

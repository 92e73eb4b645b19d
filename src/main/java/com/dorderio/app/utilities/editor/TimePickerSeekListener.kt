/*
 * Drives a time picker from its seek bar. Progress is converted to milliseconds above minValue,
 * copied into the optional text view, and passed to the listener as non-final while it changes.
 * After the touch ends, the time is passed again as final. The shared dragging flag is true
 * between the start and the stop of a touch, which makes TimePickerInput ignore text during a
 * drag. When blockPullOut is set, pull-out blocking events are posted at the start and the end of
 * the drag.
 */
package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.core.base.runDelayed
import helpers.hideKeyboard
import logging.logDebug
import helpers.millsToFormattedTime
import kotlin.jvm.internal.Ref

class TimePickerSeekListener(
    val dragging: Ref.BooleanRef,
    private val toProgress: ProgressToTime,
    private val minValue: Long,
    private val textView: TextView?,
    private val formatReferenceTime: (() -> Long)?,
    private val listener: (time: Long, final: Boolean) -> Unit,
    private val blockPullOut: Boolean
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set in code outside a drag, such as by TimePickerInput, is not echoed back to
        // the text or the listener.
        if (!fromUser && !dragging.element)
            return

        val time = with(toProgress) { progress.progressToTime() } + minValue

        textView?.run {
            clearFocus()
            text = if (formatReferenceTime != null) time.millsToFormattedTime(formatReferenceTime.invoke()) else time.millsToFormattedTime()
        }

        "Value picker update to $time".logDebug()

        listener(time, false)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        dragging.element = true

        textView?.hideKeyboard()

        if (blockPullOut)
            Event("cmdBlockPullOutPicker", value = true).post3(0L)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        dragging.element = false

        if (blockPullOut)
            Event("cmdBlockPullOutPicker", value = false).post3(0L)

        // Recomputed from the final progress. For example, progress 12 at accuracy 1 with minValue
        // 1000 gives 2200 ms.
        val time = with(toProgress) { seekBar.progress.progressToTime() } + minValue

        "Time picker update final to $time".logDebug()

        // The final text and the final listener call go through runDelayed rather than running
        // inline.
        runDelayed {
            textView?.run {
                text = if (formatReferenceTime != null) time.millsToFormattedTime(formatReferenceTime.invoke()) else time.millsToFormattedTime()
            }

            listener(time, true)
        }
    }
}

/*
 * Drives an integer value picker from its seek bar, where progress plus minValue gives the value.
 * During a user drag, the value is shown in the optional text view and sent to the listener as
 * non-final, throttled to maxUpdatesPerSecond. Changes made in code outside a drag are passed on
 * as final. When the touch stops, the listener gets the value as non-final at once, then as final
 * after one throttle interval.
 */
package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.core.base.runDelayed
import helpers.hideKeyboard
import helpers.formatNumber as toDisplayString
import logging.logDebug
import kotlin.jvm.internal.Ref

class ValuePickerSeekListener(
    private val minValue: Int,
    private val listener: (value: Int, final: Boolean) -> Unit,
    val dragging: Ref.BooleanRef,
    private val textView: TextView?,
    private val maxUpdatesPerSecond: Int,
    private val blockPullOut: Boolean
) : SeekBar.OnSeekBarChangeListener {

    /**
     * Time of the last listener call, used by the throttle. Starting at 0 lets the first update
     * through.
     */
    private var lastUpdateTime = 0L

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val updateTime = System.currentTimeMillis()

        val value = progress + minValue

        // Only updates that are actually delivered reset lastUpdateTime, so dropped changes do not
        // restart the interval.
        fun update(final: Boolean) {
            "Value picker update to $value (${updateTime - lastUpdateTime}ms since last update)".logDebug()
            lastUpdateTime = updateTime
            listener(value, final)
        }

        if (!fromUser && !dragging.element)
            update(true)
        else {
            textView?.run {
                clearFocus()
                text = value.toDisplayString()
            }

            // Limit listener updates while dragging to maxUpdatesPerSecond
            if (maxUpdatesPerSecond <= 0 || updateTime - lastUpdateTime >= 1000L / maxUpdatesPerSecond)
                // At 4 updates per second, a change 200 ms after the last update is dropped and
                // one at 250 ms passes. A limit of zero or less disables throttling.
                update(false)
        }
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

        val value = seekBar.progress + minValue

        "Value picker update final to $value".logDebug()

        // The non-final call comes first, so the listener sees the stop position even if
        // throttling dropped the last drag change.
        listener(value, false)

        // The delay is one throttle interval, for example 250 ms at 4 updates per second, or none
        // when throttling is off.
        runDelayed(if (maxUpdatesPerSecond > 0) 1000L / maxUpdatesPerSecond else 0L) {
            textView?.text = value.toDisplayString()

            listener(value, true)
        }
    }
}

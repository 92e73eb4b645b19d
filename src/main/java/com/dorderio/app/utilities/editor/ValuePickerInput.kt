/*
 * Checks typed integer text for a value picker. When the text already equals its display form, it
 * sets the seek bar to value minus min and reports the value as final.
 */
package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import com.dorderio.core.util.asClampedNumber
import com.dorderio.core.util.clampNumber
import helpers.formatNumber as toDisplayString
import kotlin.jvm.internal.Ref

class ValuePickerInput(
    private val seekBar: SeekBar,
    private val dragging: Ref.BooleanRef,
    private val min: Int,
    private val manualInputMax: Int,
    private val listener: (value: Int, final: Boolean) -> Unit
) : (String) -> String? {

    override fun invoke(text: String): String? {
        if (dragging.element)
            return null

        // With a negative min, the text is clamped to min..manualInputMax. Otherwise only
        // manualInputMax is passed to asClampedNumber.
        val value = if (min < 0)
            text.clampNumber(min, manualInputMax, true)
        else
            text.asClampedNumber(manualInputMax)

        val formatted = value?.toDisplayString()

        if (value != null && formatted == text) {
            // A value below min leaves the seek bar unchanged but is reported as min.
            if (value >= min)
                seekBar.progress = value - min

            listener(value.coerceAtLeast(min), true)
        }

        return formatted
    }
}

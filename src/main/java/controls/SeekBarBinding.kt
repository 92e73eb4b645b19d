package controls

import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.utilities.editor.ValuePickerInput
import com.dorderio.core.util.addTextReplacer
import helpers.formatNumber
import kotlin.jvm.internal.Ref

/**
 * Ties this seek bar to [field], where the same value can be typed: the seek bar starts at
 * [initialValue] (its progress counts from [min]; null keeps its position), moving it writes the value into the field, and a
 * value typed into the field (up to [max], the seek bar's maximum by default) moves the seek bar.
 * [onChange] hears every new value and whether the user chose it; the initial value is heard as
 * not chosen by the user.
 */
fun SeekBar.bind(
    field: TextView,
    initialValue: Int?,
    min: Int = 0,
    max: Int = min + this.max,
    onChange: (value: Int, fromUser: Boolean) -> Unit
) {
    val dragging = Ref.BooleanRef()
    // Without an initial value (nothing chosen yet) the seek bar keeps the position it has.
    val startValue = initialValue ?: (progress + min)
    progress = (startValue - min).coerceIn(0, this.max)
    field.text = startValue.formatNumber()
    onChange(startValue, false)

    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val value = progress + min
            if (fromUser)
                field.text = value.formatNumber()
            onChange(value, fromUser)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            dragging.element = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            dragging.element = false
        }
    })

    field.addTextReplacer(ValuePickerInput(this, dragging, min, max) { value, _ -> onChange(value, true) })
}

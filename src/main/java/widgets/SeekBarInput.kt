package widgets

import android.text.TextWatcher
import android.widget.EditText
import android.widget.SeekBar
import com.dorderio.app.utilities.editor.ValuePickerInput
import com.dorderio.core.util.addTextReplacer
import helpers.formatNumber
import kotlin.jvm.internal.Ref

/**
 * Ties this seek bar, which goes from [min] to [max], to [field], where the value can be typed up
 * to [manualInputMax]: the seek bar starts at [initialValue], moving it writes the value into the
 * field, and a typed value moves the seek bar. With [allowCorrections] the typed text is replaced
 * by the value it stands for (clamped, formatted). [onChange] hears every new value and whether it
 * is final (typed, or the seek bar let go). [testKey] becomes the seek bar's test key.
 *
 * @return the watcher of [field]'s text (to remove it before binding again), or null without a field.
 */
fun SeekBar.bindEditText(
    field: EditText?,
    min: Int,
    max: Int,
    manualInputMax: Int,
    initialValue: Int,
    allowCorrections: Boolean,
    testKey: String? = null,
    onChange: (value: Int, final: Boolean) -> Unit
): TextWatcher? {
    val dragging = Ref.BooleanRef()
    if (testKey != null)
        contentDescription = testKey
    this.max = (max - min).coerceAtLeast(0)
    progress = (initialValue - min).coerceIn(0, this.max)
    field?.setText(initialValue.formatNumber())

    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (!fromUser)
                return
            val value = progress + min
            field?.setText(value.formatNumber())
            onChange(value, !dragging.element)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            dragging.element = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            dragging.element = false
            onChange(seekBar.progress + min, true)
        }
    })

    if (field == null)
        return null
    val input = ValuePickerInput(this, dragging, min, manualInputMax, onChange)
    return field.addTextReplacer { text -> input(text).takeIf { allowCorrections } }
}

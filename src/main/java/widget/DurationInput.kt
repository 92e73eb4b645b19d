package widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.SeekBar
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Ties this seek bar to [field], where a duration is shown and typed in seconds with [decimals]
 * decimals: the seek bar goes from [min] to [max] ms in steps of one such decimal, and starts at
 * [value]. Moving the seek bar writes the duration into the field; a duration typed there moves
 * the seek bar, and with [allowCorrections] a typed duration outside [min]..[max] is replaced by
 * the nearest allowed one. [onFocus] hears the field gaining and losing focus, [onChanged] every
 * new duration (ms) and whether the user chose it.
 *
 * @return the watcher of [field]'s text, or null without a field.
 */
fun SeekBar.setUpWithDurationEditText(
    field: EditText?,
    min: Long,
    max: Long,
    value: Long,
    decimals: Int,
    allowCorrections: Boolean = false,
    onFocus: ((Boolean) -> Unit)? = null,
    onChanged: (duration: Long, fromUser: Boolean) -> Unit
): TextWatcher? {
    val step = 10.0.pow(3 - decimals.coerceIn(0, 3)).roundToLong()
    var writing = false

    fun format(millis: Long): String =
        BigDecimal(millis).divide(BigDecimal(1000)).setScale(decimals.coerceIn(0, 3), RoundingMode.HALF_UP).toPlainString()

    fun show(millis: Long) {
        if (field == null)
            return
        writing = true
        field.setText(format(millis))
        field.setSelection(field.text.length)
        writing = false
    }

    this.max = ((max - min) / step).toInt()
    progress = ((value.coerceIn(min, max) - min) / step).toInt()
    show(value)

    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (!fromUser)
                return
            val duration = min + progress * step
            show(duration)
            onChanged(duration, true)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })

    if (field == null)
        return null

    field.setOnFocusChangeListener { _, focused -> onFocus?.invoke(focused) }

    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (writing)
                return
            val seconds = s?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: return
            val typed = (seconds * 1000).roundToLong()
            val duration = typed.coerceIn(min, max)
            progress = ((duration - min) / step).toInt()
            if (allowCorrections && duration != typed)
                show(duration)
            onChanged(duration, true)
        }
    }
    field.addTextChangedListener(watcher)
    return watcher
}

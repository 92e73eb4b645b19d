package widgets

import android.widget.SeekBar

/**
 * Calls [onHueChanged] with the hue (in degrees, the bar's progress) each time it changes, and
 * whether the user moved it.
 */
fun SeekBar.setOnHueChanged(onHueChanged: (hue: Int, fromUser: Boolean) -> Unit) {
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onHueChanged(progress, fromUser)
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })
}

/*
 * Shows a dialog where the user types a color either as red, green and blue channels or as hue,
 * saturation and value, with the mode chosen in onCreate from the type of the "item" argument.
 * onCreate must run before layoutResource and setUpContent, because both read rgbMode.
 * setUpContent links the fields to colorPicker.textField, fills them from the initial value and
 * caps what is typed. applyEdits reads the fields back, posts a "cmdColorValueEdited" event only
 * when the value differs from the initial one, and then closes the dialog.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.utilities.getUserLocale as currentLocale
import helpers.formatted
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.hsvToIntArray as floatsToIntArray
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.app.utilities.test.popup
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.asClampedNumber
import com.dorderio.core.util.asNumber
import com.dorderio.core.util.getPercentSign
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import kotlinx.android.synthetic.main.dialog_edit_hsv.*
import kotlinx.android.synthetic.main.dialog_edit_rgb.*

class ColorEditor : DialogScreenFragment() {

    private var rgbMode = false
    // Packed color used only in RGB mode, both to fill the fields and to detect an unchanged
    // result.
    private var initialColor = 0
    // False when no initial value was passed, so the fields are left empty
    private var needsSetup = true
    // Compared element by element with the typed hue, saturation and value in applyEdits, so it
    // must hold the same whole numbers the fields show.
    private var initialHsv = IntArray(3)

    override val title: String
        get() = "Color Editor"

    override val layoutResource: Int
        get() = if (rgbMode) R.layout.dialog_edit_rgb else R.layout.dialog_edit_hsv

    override fun configureBuilder(db: AlertDialog.Builder) {
        db.setPositiveButton(android.R.string.ok) { _, _ -> applyEdits() }
        db.setNegativeButton(android.R.string.cancel) { _, _ -> dismiss() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val item = arguments?.get("item")
        // An Int opens RGB mode with that color, and an IntArray or FloatArray opens HSV mode. A
        // Boolean picks the mode but leaves the fields empty, and any other value, including a
        // missing argument, opens an empty RGB editor.
        when (item) {
            is Int -> {
                rgbMode = true
                initialColor = item as Int
            }
            is IntArray -> {
                rgbMode = false
                initialHsv = item as IntArray
            }
            is FloatArray -> {
                rgbMode = false
                initialHsv = (item as FloatArray).floatsToIntArray()
            }
            is Boolean -> {
                rgbMode = item as Boolean
                needsSetup = false
            }
            else -> {
                rgbMode = true
                needsSetup = false
            }
        }
    }

    override fun setUpContent(savedInstanceState: Bundle?) {
        if (rgbMode) {
            colorPicker.textField.rgbRed.set(etRed)
            colorPicker.textField.rgbGreen.set(etGreen)
            colorPicker.textField.rgbBlue.set(etBlue)

            if (needsSetup) {
                etRed.setText(Color.red(initialColor).formatted)
                etGreen.setText(Color.green(initialColor).formatted)
                etBlue.setText(Color.blue(initialColor).formatted)
            }

            // Caps each channel at 255 as the user types.
            etRed.addTextReplacer { it.asClampedNumber(255)?.formatted }
            etGreen.addTextReplacer { it.asClampedNumber(255)?.formatted }
            etBlue.addTextReplacer { it.asClampedNumber(255)?.formatted }

            // The IME action on the last field submits, just like OK.
            etBlue.onImeAction { applyEdits() }
        } else {
            colorPicker.textField.hsvHue.set(etHue)
            colorPicker.textField.hsvSat.set(etSat)
            colorPicker.textField.hsvVal.set(etVal)

            // The locale's percent sign is shown beside saturation and value, which are whole
            // percentages capped at 100.
            getPercentSign(currentLocale()).toString().let {
                tvSatPercent.text = it
                tvValPercent.text = it
            }

            if (needsSetup) {
                etHue.setText(initialHsv[0].formatted)
                etSat.setText(initialHsv[1].formatted)
                etVal.setText(initialHsv[2].formatted)
            }

            etHue.addTextReplacer { it.asClampedNumber(360)?.formatted }
            etSat.addTextReplacer { it.asClampedNumber(100)?.formatted }
            etVal.addTextReplacer { it.asClampedNumber(100)?.formatted }

            etVal.onImeAction { applyEdits() }
        }
    }

    override fun onAlertShown(d: AlertDialog) {
        popup.button.ok.set(d.getButton(DialogInterface.BUTTON_POSITIVE))
        popup.button.cancel.set(d.getButton(DialogInterface.BUTTON_NEGATIVE))
    }

    private fun applyEdits() {
        if (rgbMode) {
            // A blank or unreadable field counts as 0, so red 255 with blank green and blue gives
            // pure red.
            val r = etRed.textString.asNumber ?: 0
            val g = etGreen.textString.asNumber ?: 0
            val b = etBlue.textString.asNumber ?: 0
            val rgb = Color.rgb(r, g, b)

            // Posts nothing if the color is unchanged, but the dialog still closes below.
            if (rgb != initialColor)
                Event("cmdColorValueEdited", argInt = rgb).post(0L)
        } else {
            val h = etHue.textString.asNumber ?: 0
            val s = etSat.textString.asNumber ?: 0
            val v = etVal.textString.asNumber ?: 0
            // HSVToColor takes saturation and value in 0..1 and hue in degrees, so 120, 100, 50
            // becomes 120, 1.0, 0.5.
            val hsv = floatArrayOf(h.toFloat(), s / 100f, v / 100f)
            val hsvInt = intArrayOf(h, s, v)

            // The integer triple is compared rather than the floats, which avoids rounding
            // mismatches.
            if (!hsvInt.contentEquals(initialHsv))
                Event("cmdColorValueEdited", argInt = Color.HSVToColor(hsv), argArrayFloat = hsv, argArrayInt = hsvInt).post(0L)
        }

        dismiss()
    }
}

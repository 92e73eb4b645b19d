/*
 * Lets the user pick a color with a hue slider, a saturation/value picker, a hex text field and
 * HSV or RGB editor dialogs, then returns it to the hosting activity as the "item" extra. Every
 * change ends up in setColor, setHsv or updateColorViews, which keep the color and hsv fields, the
 * preview box, the labels and the hex field in step. Setting a widget from code also fires that
 * widget's own listener. So four ignore flags are raised just before such a write, and the next
 * callback is skipped once instead of echoing the change back. initContent reads
 * disableNoColorOption, which onCreate fills from the arguments.
 */
package com.dorderio.app.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import extensions.withArguments as withArgs
import helpers.decimalFormatSymbols
import common.defaultColor
import helpers.formatNumber as formatValue
import graphics.parseColor as parseHex
import graphics.parseColorDigits as parseNumber
import common.strokeColor
import resources.toHexColor as toHexString
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.addRecentColor
import com.dorderio.app.utilities.colorToHsv
import com.dorderio.app.utilities.getRecentColors
import com.dorderio.app.utilities.hsvToIntArray
import com.dorderio.app.utilities.tintDrawable
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.getPercentSign
import com.dorderio.core.util.placeToaster as placeToasterRes
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import extensions.args
import helpers.hideKeyboard as dismissKeyboard
import extensions.isAlive as isActive
import com.dorderio.core.util.toolbarActivity
import kotlinx.android.synthetic.main.fragment_custom_color_picker.*
import logging.logError
import widgets.setOnHueChanged
import kotlin.math.round
import extensions.lifecycleActivity

class CustomColorPicker : ScreenFragment() {
    /**
     * Each ignore flag is raised just before the code updates a widget itself, and the first
     * callback that sees it clears it. That one callback is then skipped rather than treated as
     * user input.
     */
    private var ignoreHexChange = false
    private var ignoreSatValChange = false
    private var ignoreHueChange = false
    private var ignoreHueTextChange = false
    /**
     * Current ARGB color; hsv holds its hue, saturation and value as whole numbers from
     * hsvToIntArray.
     */
    private var color: Int = 0
    private var hsv = IntArray(3)
    /**
     * When false, Pick does not add the chosen color to the recent colors.
     */
    private var showBrandKitAndAddToRecent = true
    private var disableNoColorOption = false

    /**
     * Does nothing when the color is unchanged, so a repeated value, such as the hex field
     * reparsing text it already shows, starts no new round of view updates.
     */
    fun setColor(color: Int) {
        if (this.color != color) {
            this.color = color
            setHsv(color.colorToHsv)
            updateColorViews(color)
        }
    }

    /**
     * Moves both pickers to the given HSV without touching the color field. The two ignore flags
     * make the resulting hue and satVal callbacks skip their own updates. Hex updating on
     * satValPicker stays off until its color callback turns it back on.
     */
    fun setHsv(hsv: FloatArray) {
        satValPicker.setCanUpdateHexVal(false)
        ignoreSatValChange = true
        ignoreHueChange = true
        satValPicker.setSaturationAndValue(hsv[1], hsv[2], false)
        huePicker.setProgress(round(hsv[0]).toInt())
        satValPicker.c(hsv[0])
    }

    @SuppressLint("SetTextI18n")
    override fun initContent(savedInstanceState: Bundle?) {
        colorPicker.button.done.set(bPick)
        colorPicker.button.noColor.set(bNoColor)
        colorPicker.button.hsv.set(bHsv)
        colorPicker.button.rgb.set(bRgb)
        colorPicker.button.clearHex.set(bClear)
        colorPicker.textField.hex.set(etHex)
        colorPicker.slider.hue.set(huePicker)
        colorPicker.slider.satVal.set(satValPicker)

        // The color being replaced. 0 counts as no previous color, which hides the old-color
        // preview and the arrow.
        val oldItem = args.getInt("item")

        if (oldItem != 0) {
            vOldColorPreviewBox.setBackgroundColor(oldItem)
        } else {
            flOldColorPreviewBox.visibility = View.INVISIBLE
            ivArrowRight.visibility = View.INVISIBLE
        }

        etHex.filters = arrayOf(InputFilter.AllCaps())
        // Returns the cleaned up hex text to show, or null to leave the field as it is
        etHex.addTextReplacer {
            // The text was just written by updateColorViews, so the flag is reset and the field is
            // left as it is.
            if (ignoreHexChange) {
                ignoreHexChange = false
                null
            } else {
                // Strips everything but hex digits and keeps at most eight, so "#FF 12AB" becomes
                // "FF12AB". The color follows the text only when parseNumber yields a value, and
                // the cleaned string always replaces the field.
                val hexVal = it.replace(Regex("[^0-9A-F]+"), "")
                val newColor = if (hexVal.length > 8) hexVal.substring(0, 8) else hexVal
                parseNumber(newColor, 3)?.let { id -> setColor(id.toInt()) }
                newColor
            }
        }

        bClear.setOnClickListener {
            etHex.setText(null)
        }

        // Unless setHsv raised ignoreHueChange, the new hue goes on to satValPicker. Unless
        // ignoreHueTextChange is set, the hue label is refreshed. Errors are logged and not
        // rethrown.
        huePicker.setOnHueChanged { hue, _ ->
            if (isActive) try {
                if (ignoreHueChange)
                    ignoreHueChange = false
                else
                    satValPicker.c(hue.toFloat())

                if (ignoreHueTextChange)
                    ignoreHueTextChange = false
                else
                    tvHue.text = "H: ${hue.formatValue()} \u00B0"
            } catch (e: Throwable) {
                logError(6, e)
            }
        }

        // Retries one second later while the fragment is alive; the ?. call skips the retry if the
        // view is gone by then.
        huePicker.setBitmapGenerationFailedListener {
            if (isActive)
                runDelayed(1000L) { huePicker?.b() }
        }

        // The preview and labels follow the reported color unless setHsv caused this callback,
        // with satValPicker.d passed as updateText. Hex updating is then switched back on after
        // setHsv turned it off.
        satValPicker.setOnColorSelectedListener { color, _ ->
            if (isActive) try {
                if (ignoreSatValChange)
                    ignoreSatValChange = false
                else
                    updateColorViews(color, updateText = satValPicker.d)

                satValPicker.setCanUpdateHexVal(true)
            } catch (e: Throwable) {
                logError(6, e)
            }
        }

        huePicker.setColorPickerCompatScrollView(sv)
        satValPicker.setColorPickerCompatScrollView(sv)

        // The HSV editor receives the int hsv array and the RGB editor the color int, both under
        // "item".
        bHsv.setOnClickListener {
            toolbarActivity?.showDialogFragment(DialogScreen.COLOR_EDITOR.create().apply { withArgs("item" to hsv) })
        }

        bRgb.setOnClickListener {
            toolbarActivity?.showDialogFragment(DialogScreen.COLOR_EDITOR.create().apply { withArgs("item" to color) })
        }

        // Returns the current color as the "item" extra with RESULT_OK and closes the activity,
        // after hiding the keyboard.
        bPick.setOnClickListener {
            if (showBrandKitAndAddToRecent)
                addRecentColor(color)

            lifecycleActivity?.apply {
                dismissKeyboard()
                setResult(Activity.RESULT_OK, Intent().putExtra("item", color))
            }
            lifecycleActivity?.finish()
        }

        if (disableNoColorOption) {
            bNoColor.visibility = View.GONE
        } else {
            ivNoColorCircle.background.tintDrawable(Color.WHITE, strokeColor)
            bNoColor.placeToasterRes(R.string.transparent)
            // Returns Color.TRANSPARENT the same way and never adds it to the recent colors.
            bNoColor.setOnClickListener {
                lifecycleActivity?.apply {
                    dismissKeyboard()
                    setResult(Activity.RESULT_OK, Intent().putExtra("item", Color.TRANSPARENT))
                }
                lifecycleActivity?.finish()
            }
        }

        // Start from a non-grey color so that hue and saturation can be picked right away
        val defaultColor = oldItem.takeIf { it != 0 && Color.red(it) != Color.green(it) || Color.green(it) != Color.blue(it) } ?: run {
            getRecentColors().let {
                var color = it.firstOrNull {  Color.red(it) != Color.green(it) || Color.green(it) != Color.blue(it) }
                if (color == null)
                    color = this@CustomColorPicker.defaultColor
                color
            }
        }.let {
            // A color with saturation or value under 0.2 is replaced by its hue at full saturation
            // and value. For example, HSV(0, 0.9, 0.1) becomes 0xFFFF0000.
            val hsv = it.colorToHsv
            if (hsv[1] < 0.2f || hsv[2] < 0.2f) Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f)) else it
        }

        // When the old color was rejected or adjusted, the preview, labels and hex show the old
        // color while the pickers start at defaultColor. ignoreHueTextChange keeps the hue label
        // from showing the slider's hue. Otherwise setColor applies defaultColor everywhere.
        if (oldItem != defaultColor && oldItem != 0) {
            updateColorViews(oldItem)
            ignoreHueTextChange = true
            setHsv(defaultColor.colorToHsv)
        } else
            setColor(defaultColor)
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        if (visible)
            // Redraws the hue slider shortly after the screen becomes visible.
            huePicker.postInvalidateDelayed(10L)
    }

    override val layoutId: Int
        get() = R.layout.fragment_custom_color_picker

    override val screen: Screen
        get() = Screen.CUSTOM_COLOR_PICKER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments keep the field's initial values.
        showBrandKitAndAddToRecent = args.getBoolean("argShowBrandKitAndAddToRecent", showBrandKitAndAddToRecent)
        disableNoColorOption = args.getBoolean("argDisableNoColorOption", disableNoColorOption)
    }

    /**
     * Ignored once the fragment is not alive. When data is present it must be a FloatArray and
     * extra an IntArray, or the casts throw. The pickers then take the float HSV and the views
     * take the color with the int HSV. Otherwise setColor derives everything from the number.
     */
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdColorValueEdited" && isActive) {
            val color = event.number
            val hsv = event.data

            if (hsv != null) {
                setHsv(hsv as FloatArray)
                updateColorViews(color, event.extra as IntArray)
            } else
                setColor(color)
        }
    }

    /**
     * Stores color and hsv and refreshes the preview and the S and V labels, but never moves the
     * pickers. When updateText is true, the hex field is rewritten only if its parsed text differs
     * from the color. Before that write ignoreHexChange is raised so the text replacer skips it,
     * and substring(1) drops the first character that toHexString returns.
     */
    private fun updateColorViews(color: Int, hsv: IntArray = color.colorToHsv.hsvToIntArray(), updateText: Boolean = true) {
        vNewColorPreviewBox.setBackgroundColor(color)
        this.color = color
        this.hsv = hsv
        val percent = getPercentSign(decimalFormatSymbols()).toString()

        tvSat.text = "S: " + hsv[1].formatValue() + " " + percent
        tvVal.text = "V: " + hsv[2].formatValue() + " " + percent

        if (updateText) {
            if (parseHex(etHex.textString) != color) {
                ignoreHexChange = true
                etHex.setText(color.toHexString().substring(1))
            }
            tvRed.text = "R: " + Color.red(color).formatValue()
            tvGreen.text = "G: " + Color.green(color).formatValue()
            tvBlue.text = "B: " + Color.blue(color).formatValue()
        }
    }
}

package com.dorderio.app.activity.main

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.utilities.addCustomFormat
import com.dorderio.app.utilities.getCustomFormats
import com.dorderio.core.util.asDecimalNumber
import com.dorderio.core.util.asDecimalNumberInput
import com.dorderio.flyers.R
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * A form that holds the fields of a custom format: its name, width, height and unit, a field that
 * offers the standard sizes, and the create button. The format order activity gives its views
 * under their layout names ([etWidth], [rgUnit] …), the custom size card of the format list under
 * the field names ([widthField], [unitToggle] …); each name falls back to the other.
 */
interface FormatFieldsHost {
    /** The activity the form is shown in */
    val activity: Activity?

    /** The screen the form belongs to, or null when the activity holds it itself */
    val fragment: Fragment?

    /** The button that creates the format */
    val createButton: View?

    /** The width field of the activity's layout */
    val etWidth: EditText? get() = null

    /** The height field of the activity's layout */
    val etHeight: EditText? get() = null

    /** The name field of the activity's layout */
    val rvName: EditText? get() = null

    /** The field that opens the list of standard sizes */
    val etStandardSize: EditText? get() = null

    /** The unit buttons of the activity's layout */
    val rgUnit: MaterialButtonToggleGroup? get() = null

    /** The field of the format's width */
    val widthField: EditText? get() = etWidth

    /** The field of the format's height */
    val heightField: EditText? get() = etHeight

    /** The field of the format's name */
    val nameField: EditText? get() = rvName

    /** The unit buttons, one per size limit of [Cache.customFonts] in that order */
    val unitToggle: MaterialButtonToggleGroup? get() = rgUnit

    /** The unit buttons; see [unitToggle] */
    val unitGroup: MaterialButtonToggleGroup? get() = unitToggle

    /** The field of the smallest width, when the form has one */
    val minWidthField: EditText? get() = null

    /** The field of the smallest height, when the form has one */
    val minHeightField: EditText? get() = null

    /** Whether a picker of the form is open over it */
    val isPickerVisible: Boolean get() = false

    /** Whether the name field is there to be filled */
    fun isNameInputReady(): Boolean = nameField != null

    /**
     * Sets the fields up: the standard size field opens the list of the standard sizes offered
     * among the custom ones, and choosing one fills the name, width, height and unit; the create
     * button adds the format ([createFormat]).
     */
    fun initFields(savedState: Bundle?) {
        val standardSizes = SizeRepository().sizes.filter { it.inCustom }
        etStandardSize?.setOnTouchListener(StandardSizesTouchListener(this, standardSizes))
        createButton?.setOnClickListener { createFormat() }
    }

    /**
     * Adds the format of the fields to the user's own sizes ([addCustomFormat]) and tells the format
     * screens of [activity] ("cmdAddCustomFormat", first when the user had none); a missing width
     * or height is marked on its field instead.
     */
    fun createFormat() {
        val width = widthField?.text?.toString()?.asDecimalNumber()?.toFloat()?.takeIf { it > 0f }
        val height = heightField?.text?.toString()?.asDecimalNumber()?.toFloat()?.takeIf { it > 0f }
        if (width == null || height == null) {
            (if (width == null) widthField else heightField)?.error = activity?.getString(R.string.please_specify)
            return
        }

        val unit = unitGroup?.let { group -> Cache.customFonts.getOrNull(group.indexOfChild(group.findViewById(group.checkedButtonId)))?.name } ?: "px"
        val first = getCustomFormats().isEmpty()
        val format = addCustomFormat(nameField?.text?.toString(), width, height, unit)
        Event("cmdAddCustomFormat", number = activity?.hashCode() ?: 0, data = format, flag = first).post(0L)
    }

    /** Sets the fields up ([initFields]) and fills them from [savedState], as [saveFields] kept them. */
    fun restoreFields(savedState: Bundle?) {
        initFields(savedState)

        if (savedState == null)
            return

        savedState.getString(KEY_NAME)?.let { nameField?.setText(it) }
        if (savedState.containsKey(KEY_WIDTH))
            widthField?.setText(savedState.getDouble(KEY_WIDTH).toString().asDecimalNumberInput())
        if (savedState.containsKey(KEY_HEIGHT))
            heightField?.setText(savedState.getDouble(KEY_HEIGHT).toString().asDecimalNumberInput())

        val unitIndex = savedState.getInt(KEY_UNIT, -1)
        unitGroup?.let { group ->
            if (unitIndex in 0 until group.childCount)
                group.check(group.getChildAt(unitIndex).id)
        }
    }

    /** Keeps the fields' values in [outState], for [restoreFields]. */
    fun saveFields(outState: Bundle) {
        nameField?.text?.toString()?.let { outState.putString(KEY_NAME, it) }
        widthField?.text?.toString()?.asDecimalNumber()?.let { outState.putDouble(KEY_WIDTH, it) }
        heightField?.text?.toString()?.asDecimalNumber()?.let { outState.putDouble(KEY_HEIGHT, it) }
        unitGroup?.let { group ->
            val checked = group.checkedButtonId
            if (checked != View.NO_ID)
                outState.putInt(KEY_UNIT, group.indexOfChild(group.findViewById(checked)))
        }
    }

    companion object {
        const val KEY_NAME = "NAME"
        const val KEY_WIDTH = "WIDTH"
        const val KEY_HEIGHT = "HEIGHT"
        const val KEY_UNIT = "UNIT"
    }
}

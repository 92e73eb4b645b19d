/*
 * Shows a list of template sets as sections that expand into their formats, plus a form for
 * entering a custom width, height and unit. `itemsToLoad` turns each set in `Cache.templateSets`
 * into an `AccountInfo` section whose children are `CachedAccount` formats. Tapping a format posts
 * a selection event, and tapping a section expands or collapses it. The custom-size holder keeps
 * the fragment's `width`, `height` and `unit` fields current as the user edits. Those fields are
 * written into the instance state and read back through the bundle kept from `onCreate`.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import common.ScreenId
import resources.getString as getStringById
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.FormatFieldsHost
import com.dorderio.app.fragments.editor.SelectableFormatOrder as FormatOrder
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.resize
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.asDecimalNumber
import com.dorderio.flyers.R
import com.google.android.material.button.MaterialButtonToggleGroup
import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.CachedAccount

class FormatSelection : FormatOrder() {
    override val screen = Screen.FORMAT_SELECTION
    override val analyticsScreen: ScreenId get() = screen
    /**
     * Set in `onCreate` and cleared on the next save, so only holders built in between restore
     * from it.
     */
    private var savedState: Bundle? = null
    /**
     * Stays null until the field is restored or edited.
     */
    private var width: Double? = null
    private var height: Double? = null
    private var unit: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedState = savedInstanceState
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        savedState = null
        // A null value removes the key, so on restore the key is absent and the field is left
        // empty.
        width?.let { outState.putDouble("WIDTH", it) } ?: outState.remove("WIDTH")
        height?.let { outState.putDouble("HEIGHT", it) } ?: outState.remove("HEIGHT")
        unit?.let { outState.putString("UNIT", it) } ?: outState.remove("UNIT")
    }

    override fun getMenuResId() = -2

    // -2 is the unit filter, -1 the custom size form
    override fun getItemLayoutId(viewType: Int) = when (viewType) {
        -2 -> R.layout.item_unit_filter
        -1 -> R.layout.item_custom_resize
        1 -> R.layout.item_format_root
        else -> R.layout.item_format_leaf
    }

    override fun newViewHolder(view: View, viewType: Int) =
        if (viewType == -1) CustomSizeViewHolder(view) else super.newViewHolder(view, viewType)

    /**
     * Reports 0 columns while a refresh is needed and 1 otherwise.
     */
    override val columnCount get() = if (isRefreshNeeded()) 0 else 1

    override val itemsToLoad: List<AccountInfo>
        get() = Cache.templateSets.map { set ->
            AccountInfo().apply {
                name = set.name
                // A zero `titleResId` means there is no string resource, so the set's plain
                // `title` is used.
                title = if (set.titleResId != 0) set.titleResId.getStringById() else set.title
                children = set.templates.map { template ->
                    CachedAccount().apply {
                        name = template.displayName ?: template.name
                        title = template.title
                        width = template.size.width
                        height = template.size.height
                        this.unit = template.unit
                        locked = template.displayName == null
                    }
                }
            }
        }.filterByUnit(false)

    override fun onItemClick(v: View, position: Int) {
        // Only format entries are `CachedAccount`, so any other item is treated as a section
        // header.
        if (items[position] is CachedAccount) {
            // The event id is the activity's hash code, or 0 when the fragment has no activity.
            Event("cmdFormatSelected", id = activity?.hashCode() ?: 0, itemObject = items[position]).post3(0L)
        } else {
            // Tapping the currently selected section collapses it, and tapping any other section
            // expands it.
            if (selectedPosition == position)
                removeSection(position)
            else
                expandSection(position)
        }
    }

    override fun onItemLongClick(v: View, position: Int) {
    }

    inner class CustomSizeViewHolder(view: View) : StaticViewHolder(view), FormatFieldsHost {
        override val fragment get() = this@FormatSelection

        override val activity: Activity? get() = this@FormatSelection.activity

        override val widthField: EditText? = itemView.findViewById<View>(R.id.etWidth) as? EditText
        override val heightField: EditText? = itemView.findViewById<View>(R.id.etHeight) as? EditText
        override val unitToggle: MaterialButtonToggleGroup? =
            itemView.findViewById<View>(R.id.rgUnit) as? MaterialButtonToggleGroup

        override val minWidthField: EditText? = null
        override val minHeightField: EditText? = null

        override val isPickerVisible: Boolean
            get() = false

        override val createButton: View? = itemView.findViewById(R.id.bCreate)

        init {
            // Runs before the saved text is set and before any listener is attached.
            initFields(savedState)

            resize.textField.width set widthField
            resize.textField.height set heightField
            resize.dropDown.unit set unitToggle
            resize.button.resize set createButton

            // Restored text is set before the change listeners attach, so restored values are
            // written to width and height directly.
            widthField?.setText(savedState?.takeIf { it.containsKey("WIDTH") }?.getDouble("WIDTH")?.also { width = it }?.toString())
            heightField?.setText(savedState?.takeIf { it.containsKey("HEIGHT") }?.getDouble("HEIGHT")?.also { height = it }?.toString())

            // Every text change overwrites `width` with the parsed value of the whole field.
            widthField?.addTextChangeListener { s, _, _, _ -> width = s.toString().asDecimalNumber }
            heightField?.addTextChangeListener { s, _, _, _ -> height = s.toString().asDecimalNumber }

            unitToggle?.addOnButtonCheckedListener { group, btnId, isChecked ->
                if (isChecked) {
                    val pickerItemView: View = group.findViewById(btnId)
                    // The unit is looked up in `Cache.customFonts` by the checked button's child
                    // index. An index past the list's end gives null, and unchecking a button
                    // leaves `unit` as it was.
                    unit = Cache.customFonts.getOrNull(group.indexOfChild(pickerItemView))?.name
                }
            }
        }
    }
}

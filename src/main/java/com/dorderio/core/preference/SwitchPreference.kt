/*
 * Binds a switch preference row so that its switch widget, not the row, takes the toggles. Each
 * bind passes the row with false to the font helper's setClickable, then searches the row's views
 * for a switch and attaches a listener. That listener passes every toggle through the preference's
 * change listener before storing it.
 */
package com.dorderio.core.preference

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceViewHolder
import fonts.TypefaceStyles

class SwitchPreference : androidx.preference.SwitchPreference {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    fun attachSwitchListener(group: ViewGroup) {
        // If the change listener accepts, the preference's own checked state is updated; otherwise
        // the widget is flipped back, which calls this listener again with the old value.
        val listener = CompoundButton.OnCheckedChangeListener { button, checked ->
            if (callChangeListener(checked))
                isChecked = checked
            else
                button.isChecked = !checked
        }

        // The search is depth-first: nested view groups are searched recursively, and at each
        // level the scan stops at the first Switch or SwitchCompat child.
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)

            if (child is Switch) {
                child.isClickable = true
                child.setOnCheckedChangeListener(listener)

                break
            } else if (child is SwitchCompat) {
                child.isClickable = true
                child.setOnCheckedChangeListener(listener)

                break
            } else if (child is ViewGroup) {
                attachSwitchListener(child)
            }
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        holder?.run {
            TypefaceStyles.fonts.setClickable(itemView, false)
            // The cast assumes the row's root view is a ViewGroup.
            attachSwitchListener(itemView as ViewGroup)
        }
    }

}

/*
 * Leaves edit mode by hiding the soft keyboard when the fragment still has an activity. It then
 * turns edit mode off through PalettesViewHolderSetup2, which also clears the field's focus.
 */
package com.dorderio.app.fragments.library

import helpers.hideKeyboard
import com.dorderio.app.widget.EditTextWithOnBack
import extensions.lifecycleActivity

class PalettesViewHolderSetup4(
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val etName: EditTextWithOnBack,
    private val setEditMode: PalettesViewHolderSetup2
) : () -> Unit {
    override fun invoke() {
        holder.fragment.lifecycleActivity?.let {
            hideKeyboard(it, etName)
        }
        setEditMode(false)
    }
}

/*
 * Switches a palette row between showing its name and editing it. The mode is stored in a
 * Ref.BooleanRef, so any holder given the same reference, such as PalettesViewHolderSetup3, reads
 * the current mode.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import ui.defaultTint
import ui.tintFor
import com.dorderio.app.utilities.showKeyboard as showKeyboardForEditText
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.base.postDelayed
import com.dorderio.flyers.R
import ui.tint as setIconTint
import kotlin.jvm.internal.Ref
import views.setImageRes as setIconRes
import extensions.lifecycleActivity

class PalettesViewHolderSetup2(
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    val group: ViewGroup,
    private val editMode: Ref.BooleanRef,
    val etName: EditTextWithOnBack,
    val tvName: TextView,
    val bMore: ImageView
) : (Boolean) -> Unit {
    override operator fun invoke(editMode: Boolean) {
        // The mode is written before any view changes, so the checks below read the new value.
        this.editMode.element = editMode

        if (!editMode)
            // Clearing focus when leaving edit mode lets a focus-change listener, such as the
            // rename save in PalettesViewHolderSetup6, react to the finished edit.
            etName.clearFocus()

        etName.visibility = if (this.editMode.element) View.VISIBLE else View.GONE
        tvName.visibility = if (this.editMode.element) View.GONE else View.VISIBLE

        // Show the keyboard shortly after the field becomes visible
        if (this.editMode.element)
            // The 100 ms delay gives the field time to become visible before the keyboard is
            // requested. Nothing happens if the fragment has no activity by then.
            100L.postDelayed {
                holder.fragment.lifecycleActivity?.let {
                    showKeyboardForEditText(it, etName)
                }
            }

        // In edit mode the more button becomes a default-tinted done icon; otherwise it is an
        // overflow icon in the inactive tint.
        bMore.setIconTint(if (this.editMode.element)
            group.defaultTint
        else
            group.tintFor(R.color.iconInactive)
        )

        bMore.setIconRes(
            if (this.editMode.element)
            R.drawable.ic_done_24dp
        else
            R.drawable.ic_more_vert_24dp
        )
    }
}

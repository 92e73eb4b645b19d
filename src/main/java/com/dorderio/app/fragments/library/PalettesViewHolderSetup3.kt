/*
 * Binds a palette row by filling both name views from the palette. It shows either the text view
 * or the edit field according to the shared edit-mode flag, and styles the more button to match.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import ui.defaultTint
import ui.tintFor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.utilities.hasGuestLibraryAccess
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.flyers.R
import ui.tint as setIconTint
import kotlin.jvm.internal.Ref
import views.setHintRes
import views.setImageRes as setIconRes

class PalettesViewHolderSetup3(
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    val group: ViewGroup,
    val etName: EditTextWithOnBack,
    val palette: BrandKitPalette,
    val tvName: TextView,
    val editMode: Ref.BooleanRef,
    val bMore: ImageView
) : () -> Unit {
    override fun invoke() {
        // Editing needs both the fragment's canEdit and guest library access. Without either, the
        // field is disabled with no hint and the more button is hidden.
        val allowed = holder.fragment.canEdit && hasGuestLibraryAccess()

        if (allowed)
            etName.setHintRes(R.string.add_name)
        else
            etName.hint = null

        etName.isEnabled = allowed

        // Both views get the name, so toggling the mode later needs no rebinding.
        etName.setText(palette.name)
        tvName.setText(palette.name)
        tvName.visibility = if (editMode.element) View.GONE else View.VISIBLE
        etName.visibility = if (editMode.element) View.VISIBLE else View.GONE

        // Uses the same tint and icon choice as PalettesViewHolderSetup2, so a rebound row looks
        // the same as one toggled live.
        bMore.setIconTint(if (editMode.element)
            group.defaultTint
        else
            group.tintFor(R.color.iconInactive)
        )

        bMore.setIconRes(
            if (editMode.element)
                R.drawable.ic_done_24dp
            else
                R.drawable.ic_more_vert_24dp
        )

        bMore.visibility = if (!allowed) View.GONE else View.VISIBLE
    }
}

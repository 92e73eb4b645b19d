/*
 * Handles taps on a palette row's options button. While the row's name is being edited, a tap only
 * ends editing; otherwise it opens a popup menu anchored to the row. The editing flag is shared
 * with the setEditing lambda built in PalettesCompletionCheck, which writes the same flag, so the
 * button alternates between these two behaviours.
 */
package com.dorderio.app.fragments.library

import android.view.Gravity
import android.view.View
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.flyers.R
import kotlin.jvm.internal.Ref
import menus.ActionPopupMenu
import extensions.lifecycleActivity

class PaletteOptionsClickListener(
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val editing: Ref.BooleanRef,
    private val setEditing: (Boolean) -> Unit,
    private val palette: BrandKitPalette,
    private val name: String,
    private val context: BrandKitContext
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (editing.element)
            setEditing(false)
        else {
            // With no lifecycle activity to host the popup, the tap does nothing.
            val lifecycleActivity = holder.owner.lifecycleActivity ?: return

            ActionPopupMenu(lifecycleActivity, holder.itemView, Gravity.END).apply {
                // Titles are overridden before inflating. The name item uses the edit-name string
                // when the palette has a non-empty name and the add-name string otherwise.
                overrideTitles(
                    R.id.edit_name to if (!palette.name.isNullOrEmpty()) R.string.edit_name else R.string.add_name,
                    R.id.delete to R.string.remove
                )
                inflate(R.menu.brand_kit_element)
                menu.removeItem(R.id.view)
                menu.removeItem(R.id.download)
                menu.removeItem(R.id.remove_background)
                setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.edit_name -> {
                            setEditing(true)
                            // Only the name item is handled here, so every other item returns
                            // false.
                            true
                        }
                        else -> false
                    }
                }
                show()
            }
        }
    }
}

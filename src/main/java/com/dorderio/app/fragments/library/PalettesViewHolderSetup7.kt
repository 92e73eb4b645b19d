package com.dorderio.app.fragments.library

import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.model.getPalettes
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.flyers.R

/**
 * The options of the row of [palette] in the palettes section of [holder]: renaming it (through
 * [setEditing]) and removing it from the kit of [context], whose palettes are at the endpoint
 * [name].
 */
class PalettesViewHolderSetup7(
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    val palette: BrandKitPalette,
    val name: String,
    val context: BrandKitContext,
    val setEditing: (Boolean) -> Unit
) : View.OnClickListener {

    override fun onClick(view: View) {
        val activity = holder.fragment.activity ?: return

        PopupMenu(activity, view, Gravity.END).apply {
            menu.add(0, R.id.edit_name, 0, if (palette.name.isEmpty()) R.string.add_name else R.string.edit_name)
            menu.add(0, R.id.delete, 1, R.string.remove)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.edit_name -> setEditing(true)
                    R.id.delete -> confirmRemoval()
                }
                true
            }
            show()
        }
    }

    /** Asks whether to remove the palette, and removes it from the kit when the user agrees. */
    private fun confirmRemoval() {
        val activity = holder.fragment.activity ?: return

        AlertDialog.Builder(activity)
            .setMessage(R.string.are_you_sure_you_would_like_to_remove_this_resource_q)
            .setPositiveButton(R.string.remove) { _, _ -> remove() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Removes the palette on the server, then from the kit's cached palettes. */
    private fun remove() {
        holder.setPlaceholdersVisible(true)

        FirestarterK<Any>(holder.fragment.activity, "$name/${palette.id}", null, context.apiUrl(), method = MethodType.DELETE) { result ->
            if (result.statusCode == 204) {
                context.getPalettes()?.remove(palette)
                Event("cmdBrandKitPaletteUpdated", null, 0, null, palette, null, null, null, null, true).post(0L)
                holder.refresh()
            } else {
                holder.fragment.setLoading()
                holder.setPlaceholdersVisible(false)
                holder.fragment.onLoadFailed()
            }
        }
    }
}

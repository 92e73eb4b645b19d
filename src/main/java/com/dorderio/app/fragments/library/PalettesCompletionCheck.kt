/*
 * Renders the palettes section once both the colour load and the palette load have reported; each
 * load callback invokes it, so the one that finishes second does the work. On success it binds the
 * cached brand colours into the first row, reconciles the palette rows, then binds swatches and
 * name editing. On failure it binds every swatch as an error and tells the owner. Either way,
 * progress is hidden at the end.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.getColors as cachedColorsByAsset
import com.dorderio.app.model.getPalettes as cachedPalettesByAsset
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.util.inflateView as inflateChild
import com.dorderio.core.util.onImeAction as onImeDone
import com.dorderio.flyers.R
import kotlin.jvm.internal.Ref
import kotlin.math.min
import resources.resourceId

class PalettesCompletionCheck(
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val colorsLoaded: Ref.BooleanRef,
    private val palettesLoaded: Ref.BooleanRef,
    private val error: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        // The first callback to arrive returns here without rendering because one flag is still
        // false.
        if (colorsLoaded.element && palettesLoaded.element) {
            if (!error.element) {
                holder.vgItems.run {
                    // Child 0 is the default row built from the cached colours, and palette rows
                    // start at index 1.
                    val singleRowContainer = getChildAt(0)

                    // Swatches are found by the ids b1 to b6. getOrNull passes null for a missing
                    // colour, so with four colours, swatches 5 and 6 get null.
                    for (nColor in 1..6)
                        (singleRowContainer.findViewById<View>(resourceId("b$nColor", "id")) as? ViewGroup)?.let {
                            holder.bindColor(it, cachedColorsByAsset(holder.owner.brandKitContext)?.getOrNull(nColor - 1), null, false)
                        }

                    // Outside edit mode, palettes with no colours are dropped; in edit mode they
                    // are kept.
                    val palettes = if (holder.owner.editMode)
                        cachedPalettesByAsset(holder.owner.brandKitContext)
                    else
                        cachedPalettesByAsset(holder.owner.brandKitContext)?.filter { it.colors.isNotEmpty() }

                    // Surplus rows are removed from index 1 while rows after the default row
                    // outnumber palettes, with a null list counting as zero.
                    while (childCount - 1 > (palettes?.size ?: 0))
                        removeViewAt(1)

                    // At most one palette row is shown below the default palette
                    while (childCount - 1 < min(1, palettes?.size ?: 0))
                        // Each inflation must raise childCount, or this loop never ends.
                        inflateChild(R.layout.item_brand_kit_palette_limited, true)

                    (if ((palettes?.size ?: 0) > 1)
                        palettes?.let { it.drop(it.size - 1) }
                    else
                        palettes)?.forEachIndexed { i, palette ->
                        (getChildAt(i + 1) as? ViewGroup)?.let { row ->
                            for (nColor in 1..6)
                                (row.findViewById<View>(resourceId("b$nColor", "id")) as? ViewGroup)?.let {
                                    // With several palettes, only the last reaches here: for 3
                                    // palettes, drop(2) keeps the third, which is bound to child
                                    // 1. Each swatch also receives its palette.
                                    holder.bindColor(it, palette.colors.getOrNull(nColor - 1), palette, false)
                                }

                            // This per-row flag is handed to PaletteOptionsClickListener, and
                            // setEditing keeps it in step with the edit field.
                            val dropDownShown = Ref.BooleanRef()
                            val brandKitContext = holder.owner.brandKitContext
                            // The key is passed to the options listener as its name argument.
                            val assetKey = BrandKitAssetType.PALETTE.keyFor(brandKitContext.scope())
                            val tvName = row.findViewById<TextView>(R.id.tvName)
                            val etName = row.findViewById<EditTextWithOnBack>(R.id.etName)
                            val bOptions = row.findViewById<ImageView>(R.id.bOptions)

                            // Swaps the label and the edit field, and moves focus into or out of
                            // the field.
                            val setEditing: (Boolean) -> Unit = { editing ->
                                dropDownShown.element = editing
                                tvName.visibility = if (editing) View.GONE else View.VISIBLE
                                etName.visibility = if (editing) View.VISIBLE else View.GONE

                                if (editing)
                                    etName.requestFocus()
                                else
                                    etName.clearFocus()
                            }

                            // Rows are reused across refreshes, so every bind resets the text and
                            // the non-editing visibility.
                            tvName.text = palette.name
                            etName.setText(palette.name)
                            tvName.visibility = View.VISIBLE
                            etName.visibility = View.GONE

                            // The IME done action, the back key and the options button all leave
                            // editing.
                            etName.onImeDone { setEditing(false) }
                            etName.setOnEditTextImeBackListener { _, _ -> setEditing(false) }
                            etName.setOnFocusChangeListener { _, hasFocus ->
                                if (hasFocus)
                                    // Puts the cursor after the existing name when the field gains
                                    // focus.
                                    etName.setSelection(etName.length())
                            }

                            // Options are wired only in edit mode; otherwise the button is hidden.
                            if (holder.owner.editMode)
                                bOptions.setOnClickListener(
                                    PaletteOptionsClickListener(
                                        holder, dropDownShown, setEditing, palette,
                                        assetKey, brandKitContext
                                    )
                                )
                            else
                                bOptions.visibility = View.GONE
                        }
                    }
                }
            } else {
                with (holder.vgItems) {
                    // Every row, including the default one, gets its six swatches bound with no
                    // colour and the error flag set.
                    for (i in 0 until childCount) {
                        val row = getChildAt(i)

                        for (nColor in 1..6)
                            (row.findViewById<View>(resourceId("b$nColor", "id")) as? ViewGroup)?.let {
                                holder.bindColor(it, null, null, true)
                            }
                    }
                }

                holder.owner.onLoadFailed()
            }

            // This runs on both the success path and the error path.
            holder.showProgress(false)
        }
    }
}

/*
 * Shows brand kit colors as a grid: the default colors first, then each palette as a section row
 * followed by that palette's colors. Every add, remove or replace is mirrored into the
 * brandKitContext caches (colors, editableColors, palettes), and each change broadcasts
 * "cmdBrandKitPaletteUpdated". Adding or editing a color goes through pickColor, which opens
 * ColorPickerActivity with request code 9103. onActivityResult then hands the picked color to
 * updateOrAddColor, which reads the colorToEdit and targetPalette values set just before the
 * picker opened. Creating, renaming and deleting palettes are FirestarterK calls whose success
 * callbacks update both caches and list. Requests made before palettes are loaded are held in
 * addPaletteRequested or pendingPaletteColor and replayed by the async fetch callback.
 */
package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.cardview.widget.CardView
import common.ScreenId
import resources.toHexColor as colorLabel
import resources.dimen
import resources.dp
import resources.getString as string
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.model.colors
import com.dorderio.app.model.flattenPalettes
import com.dorderio.app.model.paginationData
import com.dorderio.app.model.palettes
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.addRecentColor
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.toBgrInt
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.showEditTextDialog as showEditTextDialogForFragment
import com.dorderio.core.util.showEditTextDialog as showEditTextDialogWithText
import com.dorderio.core.util.iToast as showViewToast
import com.dorderio.flyers.R
import com.dorderio.app.model.BrandKitColor
import helpers.copyToClipboard
import logging.log
import intents.ActivityStarter as IntentBuilder
import extensions.popTo
import org.json.JSONObject
import menus.ActionPopupMenu
import analytics.Analytics
import views.setPaddingAll as applyPadding

/**
 * Element list for the COLOR asset type, customised through the overrides below.
 */
class BrandKitColors : BrandKitElements<BrandKitColor>() {
    private companion object {
        /**
         * List position where new default (non-palette) colors are inserted and whose row is
         * redrawn when the default set crosses six colors.
         */
        const val DEFAULT_INDEX = 0
    }

    /**
     * Palette passed in as JSON through "argPalette" on first creation; once its colors appear in
     * the list, the view scrolls to them and this is cleared.
     */
    private var palette: BrandKitPalette? = null

    /**
     * Palette that a newly picked color joins; null means the default colors. It must be set
     * before pickColor, because updateOrAddColor reads it only after the picker returns.
     */
    private var targetPalette: BrandKitPalette? = null

    /**
     * When non-null, the picker result recolors this element instead of adding a new one.
     */
    private var colorToEdit: BrandKitColor? = null

    /**
     * Start color for the picker when no other color is given, read from the "item" argument in
     * onCreate.
     */
    private var initialColor: Int = 0

    /**
     * Set when "add palette" is tapped before palettes are loaded; consumed in the async
     * fetchItems callback.
     */
    private var addPaletteRequested: Boolean = false

    /**
     * Picked color code paired with its target palette, held while a reload brings the palette
     * rows into the list.
     */
    private var pendingPaletteColor: Pair<Int, BrandKitPalette>? = null

    override val screen: ScreenId = Screen.BRAND_KIT_COLORS

    /**
     * Integer division of usable width by one circle plus both margins; for example, 1008 px
     * usable over 126 px per circle gives 8 columns. The dp(24) matches the 12 dp padding that
     * onCreateView applies on each side.
     */
    override val columnCount: Int
        get() = displaySize().x.minus(dp(24)).div(dimen(R.dimen.color_circle_diameter).plus(dimen(R.dimen.color_circle_margin).times(2)))

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.COLOR

    /**
     * Depends only on canEdit, which onCreate may turn off.
     */
    override val gridSpan: Int
        get() = if (canEdit) 1 else 0

    override val isCustomLayout: Boolean
        get() = false

    override val canAddElements: Boolean
        get() = true

    override val emptyItemCount: Int
        get() = 0

    override fun isUsageAllowed() = isLibraryUnlocked

    /**
     * Cached default colors are followed by the flattened palettes when both are cached, colors
     * only when palettes are null, and the base class's items when no colors are cached.
     */
    override fun createItems(): List<BrandKitColor>? {
        var items = getCachedItems()
        val cachedPalettes = brandKitContext.palettes
        val paletteItems = cachedPalettes?.flattenPalettes(canEdit)

        if (items != null && paletteItems != null)
            items = items + paletteItems
        else if (items == null)
            items = super.createItems()

        return items
    }

    override fun getCachedItems(): List<BrandKitColor>? = brandKitContext.colors

    override fun setCachedItems(items: List<BrandKitColor>?) {
        brandKitContext.colors = items
    }

    override fun cloneElement(item: BrandKitColor) = item.clone()

    override fun newElement(type: String) = BrandKitColor(type)

    override fun parseElement(joItem: JSONObject) = BrandKitColor(joItem)

    /**
     * For a palette color, the insert index starts at the first palette SECTION row (or the list
     * end if there is none), steps past that header when editable, then skips size+1 rows (colors
     * plus header) for each earlier palette. Example: first section at 4, canEdit, third palette,
     * earlier palettes with 2 and 3 colors: 4+1+3+4 = 12, just below the third header.
     */
    override fun addItemLocally(item: BrandKitColor) {
        val addIndex: Int

        if (item.paletteId > 0L) {
            var index = list.indexOfFirst { it.type == "SECTION" && it.paletteId > 0L }

            if (index < 0)
                index = list.size
            else if (canEdit && item.type != "SECTION")
                index++

            val cachedPalette = findPalette(item)!!

            // Skip the sections and colors of all palettes listed before this one
            brandKitContext.palettes!!.subList(0, brandKitContext.palettes!!.indexOf(cachedPalette)).forEach {
                index += it.colors.size + 1
            }

            if (item.type.equals(BrandKitAssetType.COLOR.name, true))
                // Prepended so the cache order matches the list, where the new color sits directly
                // under its header.
                cachedPalette.colors.add(0, item)

            // Six colors is the cap at which PaletteViewHolder hides its add button, so the row
            // just above the insert point is redrawn.
            if (cachedPalette.colors.size == 6)
                refreshItem(index - 1)

            Event("cmdBrandKitPaletteUpdated", cachedPalette).send(0L)

            addIndex = index
        } else {
            // Default colors go to the front of editableColors and are inserted at DEFAULT_INDEX,
            // keeping cache and list in the same order.
            brandKitContext.editableColors?.add(0, item)

            if (brandKitContext.colors?.size == 6)
                notifyItemChanged(DEFAULT_INDEX)

            Event("cmdBrandKitPaletteUpdated", brandKitContext.contextContainer).send(0L)

            addIndex = DEFAULT_INDEX
        }

        insertItem(addIndex, item, false)
    }

    override fun addAll(position: Int, items: Collection<BrandKitColor>) {
        insertItems(position, items, false)
    }

    /**
     * Removes the element from its palette's cache, or from editableColors, by eId. If no eId
     * matches, removeAt(-1) throws and is only logged, but the list row is still removed.
     */
    override fun remove(item: BrandKitColor): BrandKitColor? {
        val cachedPalette = findPalette(item)
        val cachedColors = cachedPalette?.colors ?: brandKitContext.editableColors
        var reachedLimit = false

        if (cachedColors != null) {
            try {
                val index = cachedColors.indexOfFirst { it.eId == item.eId }

                cachedColors.removeAt(index)
            } catch (t: Throwable) {
                log(6, t)
            }

            // Dropping to five means the add button may need to reappear.
            reachedLimit = cachedColors.size == 5
        }

        // For default colors the first row is redrawn; for a palette its SECTION header is
        // redrawn, or the whole list if the header is not found.
        if (cachedPalette == null && reachedLimit)
            notifyItemChanged(DEFAULT_INDEX)
        else if (cachedPalette != null && reachedLimit) {
            val index = list.indexOfFirst { it.type == "SECTION" && it.paletteId == cachedPalette.paletteId }

            if (index > -1)
                refreshItem(index)
            else
                notifyDataSetChanged()
        }

        Event("cmdBrandKitPaletteUpdated", cachedPalette ?: brandKitContext.contextContainer).send(0L)

        return removeItemLocally(item, false)
    }

    /**
     * Replaces the cached copy matched by eId, then the list row. A missing eId gives index -1,
     * whose exception is logged.
     */
    override fun set(index: Int, item: BrandKitColor): BrandKitColor? {
        val cachedPalette = findPalette(item)
        val cachedColors = cachedPalette?.colors ?: brandKitContext.editableColors

        if (cachedColors != null) {
            try {
                val cachedIndex = cachedColors.indexOfFirst { it.eId == item.eId }

                cachedColors[cachedIndex] = item
            } catch (t: Throwable) {
                log(6, t)
            }
        }

        Event("cmdBrandKitPaletteUpdated", cachedPalette ?: brandKitContext.contextContainer).send(0L)

        return replaceItem(index, item, false)
    }

    /**
     * Only a positive paletteId is looked up; default colors and unknown palettes give null.
     */
    fun findPalette(item: BrandKitColor) = (if (item.paletteId > 0L) brandKitContext.palettes?.firstOrNull { it.paletteId == item.paletteId } else null)

    /**
     * The synchronous path delegates entirely to the base class.
     */
    override fun fetchItems(synchronous: Boolean) {
        if (synchronous)
            super.fetchItems(synchronous)
        else {
            // The async path loads palettes, and on success replaces the list with the cached
            // default colors followed by the flattened palettes.
            brandKitContext.fetch(
                BrandKitAssetType.PALETTE,
                activity
            ) { success ->
                if (success) {
                    paginationData.setLoading(false)
                    submitList(getCachedItems().orEmpty() + brandKitContext.palettes!!.flattenPalettes(canEdit))
                } else if (visibleToUser) {
                    handleFetchError()
                }

                finishRefreshing()

                // The flag is cleared even when the fetch failed, and the dialog opens only if
                // palettes are now cached.
                if (addPaletteRequested) {
                    addPaletteRequested = false

                    if (brandKitContext.palettes != null)
                        addPalette()
                }

                // A pending color takes precedence: it scrolls to its palette's first color row
                // and is added, and the opened-palette scroll is skipped for this pass.
                val pending = pendingPaletteColor

                if (pending != null) {
                    val index = list.indexOfFirst { it.paletteId == pending.second.paletteId && it.type != "SECTION" }

                    scrollToPosition(toAdapterPosition(index))
                    updateOrAddColor(pending.first)

                    pendingPaletteColor = null
                } else {
                    val openedPalette = palette

                    if (openedPalette != null) {
                        val index = list.indexOfFirst { it.paletteId == openedPalette.paletteId && it.type != "SECTION" }

                        scrollToPosition(toAdapterPosition(index))

                        palette = null
                    }
                }
            }
        }
    }

    /**
     * Runs only when checkAccess(true) passes; in picker or selecting mode the screen is dismissed
     * before the selection is broadcast.
     */
    override fun onElementSelected(item: BrandKitColor) {
        if (checkAccess(true)) {
            if (brandKitContext.picker || brandKitContext.selecting)
                dismiss()

            Event("cmdBrandKitElementSelected", null, 0, null, item, brandKitContext).send(0L)
        }
    }

    /**
     * DELETE on the palette path plus its eId. The `!!` requires the palette to be cached.
     */
    override fun removeSection(item: BrandKitColor) {
        Analytics.logEvent("Remove library palette")

        val checkedPalette = findPalette(item)!!

        FirestarterK<JSONObject>(
            activity,
            "${BrandKitAssetType.PALETTE.path(brandKitContext.isCompanyQuery)}/${checkedPalette.eId}",
            null,
            brandKitContext.uri,
            method = MethodType.DELETE,
            success = {
                if (it.code == 204) {
                    brandKitContext.editablePalettes!!.remove(checkedPalette)
                    removeAll { color -> color.paletteId == checkedPalette.paletteId }
                    Event("cmdBrandKitPaletteUpdated", null, 0, null, checkedPalette, null, null, null, null, true).send(0L)
                } else {
                    handleError(true)
                }

                finishRefreshing()
            }
        )
    }

    /**
     * PATCH sends a clone carrying the new name, so the cached palette changes only after the
     * server returns a result. A null name becomes the empty string.
     */
    override fun updateSection(item: BrandKitColor, holder: ElementViewHolder?, name: String?) {
        Analytics.logEvent("Update library palette")

        val checkedPalette = findPalette(item)!!
        val clone = checkedPalette.clone().apply { this.name = name.orEmpty() }

        FirestarterK<JSONObject>(
            activity,
            "${BrandKitAssetType.PALETTE.path(brandKitContext.isCompanyQuery)}/${checkedPalette.eId}",
            clone.toJsonWithId().toRequestBody(),
            brandKitContext.uri,
            method = MethodType.PATCH,
            success = {
                if (it.result != null) {
                    item.name = name.orEmpty()
                    checkedPalette.name = name.orEmpty()
                    update(item)
                    Event("cmdBrandKitPaletteUpdated", checkedPalette).send(0L)
                } else {
                    handleError(true)
                }

                holder?.onRequestFinished(true)
                finishRefreshing()
            }
        )
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddColorToBrandKit" -> {
                val newColorCode = event.number
                val newColorPalette = event.data as? BrandKitPalette

                colorToEdit = null
                targetPalette = newColorPalette

                // When a palette is targeted but the list has no palette rows yet, the color is
                // parked and a reload is started; the fetchItems callback adds it once palettes
                // arrive.
                if (newColorPalette != null && (isEmpty() || list.none { it.paletteId > 0L })) {
                    pendingPaletteColor = newColorCode to newColorPalette

                    reload()
                } else {
                    if (newColorPalette != null)
                        scrollToPosition(toAdapterPosition(list.indexOfFirst { it.paletteId == newColorPalette.paletteId && it.type == "SECTION" }))
                    else
                        scrollToPosition(0)

                    updateOrAddColor(newColorCode)
                }
            }
            else -> super.onEventMainThread(event)
        }
    }

    /**
     * An opened palette with a non-positive id is dropped. Otherwise, once palette rows exist, the
     * scroll position is set to its first color row and it is cleared.
     */
    override fun onItemsChanged(items: Collection<BrandKitColor>) {
        palette.let {
            if (it != null) {
                if (it.paletteId <= 0L)
                    palette = null
                else if (items != null && items.any { element -> element.paletteId > 0L }) {
                    scrollPosition = toAdapterPosition(items.indexOfFirst { element -> element.paletteId == it.paletteId && element.type != "SECTION" })

                    palette = null
                }
            }
        }

        super.onItemsChanged(items)

        // Any parked request (palette add, pending color, or a palette not yet scrolled to) forces
        // another load so the fetch callback can handle it.
        if (addPaletteRequested || pendingPaletteColor != null || palette != null)
            reload()
    }

    /**
     * View types must agree with getItemLayout: -2, 0 and 3 each map to the matching holder and
     * layout, and all others go to the base class.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitColor> = when (viewType) {
        -2 -> AddPaletteViewHolder(v)
        0 -> ColorViewHolder(v)
        3 -> PaletteViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    override fun getItemLayout(viewType: Int) = when (viewType) {
        -2 -> R.layout.item_brand_kit_section_colors
        0 -> R.layout.item_color
        3 -> R.layout.item_brand_kit_palette
        else -> super.getItemLayout(viewType)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        recyclerView.applyPadding(dp(12))
    }

    /**
     * Fills the circle card with the element's color.
     */
    inner class ColorViewHolder(v: View) : ViewHolder(v, true) {
        val cardView = itemView.findViewById<CardView>(R.id.cvCircle)

        override fun bind(position: Int, item: BrandKitColor) {
            cardView.setCardBackgroundColor(item.color)
        }
    }

    /**
     * Palette header whose add button opens the picker for the palette at the clicked position, as
     * a new color starting from initialColor.
     */
    inner class PaletteViewHolder(v: View) : SectionViewHolder(v) {
        val addButton = itemView.findViewById<View>(R.id.bAdd)

        init {
            setClickAction(addButton) { position ->
                if (checkAccess() && isIdle()) {
                    colorToEdit = null
                    targetPalette = findPalette(list[position])
                    pickColor()
                }
            }

            // Hidden until bind decides, so an unbound header never shows a usable button.
            addButton.setVisibility(View.INVISIBLE)
        }

        override fun bind(position: Int, item: BrandKitColor) {
            super.bind(position, item)

            // Label text depends on whether the palette is cached. The button is visible only when
            // editable and the palette has fewer than six colors; with no cached palette it stays
            // invisible.
            findPalette(item).let {
                if (it != null)
                    brandKit.colorList.button.addToPalette.set(addButton, it.name)
                else
                    brandKit.colorList.button.add.set(addButton)

                val colors = it?.colors

                addButton.setVisibility(if (canEdit && colors != null && colors.size < 6) View.VISIBLE else View.INVISIBLE)
            }
        }
    }

    /**
     * Footer button that adds a palette.
     */
    inner class AddPaletteViewHolder(v: View) : StaticViewHolder(v) {
        init {
            val addPaletteButton = itemView.findViewById<View>(R.id.bAddPalette)

            brandKit.colorList.button.addPalette.set(addPaletteButton)

            // If palettes are loaded, the name dialog opens at once. Otherwise the flag is set,
            // and a reload starts only when idle; a load already in progress picks up the flag in
            // its callback.
            addPaletteButton.setOnClickListener {
                if (checkAccess(feature = "Brand Kit Palettes")) {
                    if (brandKitContext.palettes != null) {
                        addPalette()
                    } else {
                        if (isIdle()) {
                            addPaletteRequested = true
                            reload()
                        } else {
                            addPaletteRequested = true
                        }
                    }
                }
            }
        }
    }

    /**
     * The type arguments are ignored: this always adds a default color, starting from
     * initialColor.
     */
    override fun startAddFlow(type: String, elementType: BrandKitAssetType) {
        if (checkAccess()) {
            colorToEdit = null
            targetPalette = null
            pickColor(initialColor)
        }
    }

    /**
     * The picked color is converted with toBgrInt before it is stored.
     */
    fun updateOrAddColor(color: Int) {
        val newColorCode = color.toBgrInt()
        val editedColor = colorToEdit

        // In edit mode only the color is changed on the existing element.
        if (editedColor != null) {
            updateElement(editedColor) {
                this.color = newColorCode
            }
        } else addItemRemote(
            BrandKitColor(),
            targetPalette?.colors ?: brandKitContext.editableColors,
            {
                paletteId = targetPalette?.paletteId ?: 0L
            }
        ) {
            paletteId = targetPalette?.paletteId ?: 0L
            this.color = newColorCode
        }
    }

    /**
     * Modes are checked in order: picker, selecting, editable, then read-only. checkAccess
     * receives true only for taps, not long clicks.
     */
    fun onItemClick(v: View, position: Int, isLongClick: Boolean) {
        val item = list[position]

        if (checkAccess(!isLongClick)) {
            if (!isLongClick && brandKitContext.picker) {
                // The color is broadcast first, then onElementSelected may dismiss the screen.
                Event("cmdColorSelected", null, item.color, null, item).send(0L)

                onElementSelected(item)
            } else if (!isLongClick && brandKitContext.selecting) {
                // The chosen color is recorded as recent and returned in the "item" extra with
                // RESULT_OK before the activity finishes.
                addRecentColor(item.color)

                activity?.run {
                    popTo()
                    setResult(Activity.RESULT_OK, Intent().putExtra("item", item.color))
                }

                activity?.finish()
            } else if (canEdit) {
                // No popup can be shown without an activity.
                val activity = activity ?: return
                val popup = ActionPopupMenu(activity, v)

                popup.setTitles(
                    R.id.edit_name to (if (item.name.isNullOrEmpty()) R.string.add_name else R.string.edit_name),
                    R.id.edit to R.string.edit,
                    R.id.delete to R.string.remove
                )

                // The copy entry is titled with item.title, the color's display text.
                popup.itemIds = intArrayOf(R.id.copy, R.id.edit_name, R.id.edit, R.id.delete)

                popup.inflate(R.menu.brand_kit_color)

                popup.menu.findItem(R.id.copy).title = item.title

                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.copy -> {
                            val activity = this.activity

                            if (activity != null) {
                                copyToClipboard(
                                    activity,
                                    item.title,
                                    R.string.colors,
                                    R.string.color_copied_to_clipboard,
                                    R.string.error
                                )
                            }
                        }
                        R.id.delete -> deleteItem(item)
                        // Edit targets this element, clears targetPalette and opens the picker at
                        // the current color; updateOrAddColor applies the result.
                        R.id.edit -> {
                            colorToEdit = item
                            targetPalette = null

                            pickColor(item.color)
                        }
                        R.id.edit_name -> {
                            val hint = string(R.string.name)
                            val activity = this.activity

                            if (activity != null) {
                                activity.showEditTextDialogWithText(
                                    item.title,
                                    hint,
                                    null,
                                    item.name,
                                    InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                                    null
                                ) { name ->
                                    updateElement(item) {
                                        this.name = name
                                    }

                                    null
                                }
                            }
                        }
                    }

                    // Every menu item is reported as handled.
                    true
                }

                popup.show()
            } else {
                if (isLongClick) {
                    val activity = this.activity

                    if (activity != null) {
                        copyToClipboard(
                            activity,
                            item.title,
                            R.string.colors,
                            R.string.color_copied_to_clipboard,
                            R.string.error
                        )
                    }
                } else {
                    val name = item.name

                    showViewToast(v, if (name.isNullOrEmpty()) colorLabel(item.color) else name)
                }
            }
        }
    }

    /**
     * Callers set colorToEdit and targetPalette first. The extras preselect the color, disable the
     * no-color option and pass the brand kit context as the ordinal of EDITOR_COMPANY_ASSETS or
     * EDITOR_USER_ASSETS, chosen by isCompanyQuery.
     */
    fun pickColor(color: Int = initialColor) {
        val activity = activity

        startActivityForResult(
            if (activity != null) IntentBuilder.create(
                activity,
                ColorPickerActivity::class.java,
                "argShowBrandKitAndAddToRecent" to false,
                "item" to color,
                "argDisableNoColorOption" to true,
                "argBrandKitContext" to (if (brandKitContext.isCompanyQuery) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
            ) else null,
            9103
        )
    }

    /**
     * The name dialog's callback returns null to accept and R.string.must_not_be_empty to reject
     * an empty name.
     */
    private fun addPalette() =
        showEditTextDialogForFragment(R.string.add_new_palette, R.string.name, inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS) { name ->
            if (name.isNotEmpty()) {
                val newPalette = BrandKitPalette()

                val cachedPalettes = brandKitContext.palettes

                if (cachedPalettes != null)
                    // The index is one past the last cached palette's: a last index of 4 gives 5,
                    // and an empty cached list gives 1. With no cache at all, the palette is
                    // marked default instead.
                    newPalette.index = (cachedPalettes.lastOrNull()?.index ?: 0).inc()
                else
                    newPalette.isDefault = true

                newPalette.name = name

                showLoading()

                Analytics.logEvent("Add library palette")

                // No method is given here, unlike the PATCH and DELETE calls elsewhere.
                FirestarterK<JSONObject>(
                    activity,
                    BrandKitAssetType.PALETTE.path(brandKitContext.isCompanyQuery),
                    newPalette.toJsonWithId().toRequestBody(),
                    brandKitContext.uri,
                    success = {
                        val checkedData = it.result

                        if (checkedData != null) {
                            // Built from the server response so it carries the server-assigned
                            // paletteId.
                            val palette = BrandKitPalette(checkedData)

                            brandKitContext.editablePalettes?.add(0, palette)

                            val section = newElement("SECTION").apply {
                                this.name = name
                                paletteId = palette.paletteId
                            }

                            // The new header goes before the first existing SECTION row, or at the
                            // end of the list if there is none.
                            val sectionIndex = list.indexOfFirst { element -> element.type == "SECTION" }.let { index ->
                                if (index < 0) list.size else index
                            }

                            add(sectionIndex, section)

                            scrollToPosition(toAdapterPosition(list.indexOf(section)))

                            // The picker opens straight away for the new palette, so its first
                            // color lands there.
                            colorToEdit = null
                            targetPalette = palette

                            pickColor()
                        } else
                            handleError(true)

                        finishRefreshing()
                    }
                )

                null
            } else R.string.must_not_be_empty
        }

    override fun onItemLongClick(v: View, position: Int) {
        onItemClick(v, position, isLongClick = true)
    }

    override fun onItemClick(v: View, position: Int) {
        onItemClick(v, position, isLongClick = false)
    }

    /**
     * popTo runs for every 9103 result, including a cancel; a color is added only on RESULT_OK,
     * and missing data gives 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 9103) {
            popTo()

            if (resultCode == Activity.RESULT_OK)
                updateOrAddColor(data?.getIntExtra("item", 0) ?: 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The argument palette is read only on fresh creation, so a restored fragment does not
        // scroll to it again.
        palette = if (savedInstanceState != null) null else arguments?.getString("argPalette")?.let { BrandKitPalette(JSONObject(it)) }

        // canEdit stays true only if it was already true and the context is shared or a picker.
        canEdit = if (canEdit) (brandKitContext.isShared || brandKitContext.picker) else false

        initialColor = arguments?.getInt("item") ?: 0
    }
}

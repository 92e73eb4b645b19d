/*
 * Lists the brand kit's fonts as a grid of section headers and font-family cards, filtered by the
 * search query, and lets each card expand into one row per TTF style. Items are loaded only after
 * Fonts.fetchFonts succeeds, and they are saved and read through setFonts and getFonts, keyed by
 * brandKitContext. Fonts arrive through events: a selected Google font or an uploaded file leads
 * to uploadFont, which adds the font to the kit and puts it at the top in place of any entries of
 * the same family. Upload progress events drive a progress overlay, whose views come from a lazily
 * filled id-to-view cache. Expansion state lives in selectedFonts and is cleared whenever the item
 * list is replaced.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import extensions.withArguments as withArgs
import common.ScreenId as ScreenKey
import resources.getString as resString
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.getFonts
import com.dorderio.app.model.getPaginationDataFor
import com.dorderio.app.model.setFontFamilies
import com.dorderio.app.model.setFonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.camelCaseToWords
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.parseFontFamilyAndVariant
import com.dorderio.app.utilities.toFontStyle
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.inflateView as inflateViewWithDefaults
import com.dorderio.core.view.ProgressBar
import com.dorderio.flyers.R
import com.dorderio.app.model.FontFamily2 as GoogleFont
import com.dorderio.app.model.PdfImportStatus as UploadProgress
import org.json.JSONObject
import menus.ActionPopupMenu
import com.dorderio.core.util.toolbarActivity as getToolbarActivity
import extensions.isAlive
import kotlin.math.max
import extensions.lifecycleActivity

class BrandKit : BrandKitElementsWithPlaceholders<BrandKitFont>() {
    override val screen = Screen.BRAND_KIT
    override val mediaPickingFlows = listOf(MediaPickingFlow.LIBRARY_LOGO, MediaPickingFlow.LIBRARY_ICON)
    /**
     * Holds the fonts whose style rows are expanded; ViewHolder.expanded adds and removes entries,
     * and bind reads them back to restore the state after recycling.
     */
    private val selectedFonts = LinkedHashSet<BrandKitFont>()

    /**
     * Created on first use in getCachedView and emptied in onDestroyView, so views from a
     * destroyed hierarchy are not handed out again.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun setItems(list: Collection<BrandKitFont>?) {
        // Expansion state is dropped on every reset because the new list may not hold the same
        // fonts.
        selectedFonts.clear()

        // Hidden and system fonts are always dropped; with a non-empty query, a font stays if its
        // family matches or if any TTF source's variant, turned into style words, matches.
        super.setItems(list?.filter {
            !it.isHidden && !it.isSystemFont && (searchQuery.isEmpty() || it.family.matchesQuery || it.sources.any { it.type == "ttf" && camelCaseToWords(it.variant.toFontStyle).matchesQuery })
        })
    }

    /**
     * In multi-column mode, company contexts map positions 0 to 2 and user contexts map positions
     * 0 and 1 to fixed values; every other position, and all of single-column mode, return -2.
     */
    override fun getItemSpan(position: Int) =
            if (columnCount != 1) {
                if (brandKitContext.isCompany)
                    when(position) {
                        0 -> 20
                        1 -> 21
                        2 -> 24
                        else -> -2
                    }
                else
                    when (position) {
                        0 -> 22
                        1 -> 23
                        else -> -2
                    }
            } else {
                -2
            }

    override fun cloneItem(item: BrandKitFont) = item.clone()

    /**
     * A screen 1080 pixels wide gives 1080 / 240 = 4 spans; a width under 240 gives 0, which max
     * raises to 1.
     */
    override val spanCount get() = max(1, realScreenSize.x / 240)

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Runs after the superclass has built the view, so recyclerView exists when it is handed
        // to brandKit.fontList.
        brandKit.fontList.set(recyclerView)
    }

    override fun createItem(storageId: String) = BrandKitFont("", storageId)

    override fun createItemFromJson(joItem: JSONObject) = BrandKitFont(joItem)

    override fun fetchItems(refresh: Boolean) {
        // The global font list must be fetched first; the brand kit items are loaded only inside
        // its callback.
        Fonts.fetchFonts(lifecycleActivity) { success ->
            if (refresh)
                // On refresh, zeroes lastUpdated for a key built from the colors screen key, the
                // company or user scope and "_0", for example "<key>_company_0".
                getPaginationDataFor("${ScreenKey.keyOf(Screen.BRAND_KIT_COLORS)}_${ if (brandKitContext.isCompany) "company" else "user" }_0").lastUpdated = 0

            if (success)
                super.fetchItems(refresh)
            else {
                // On failure the list is shown empty, and the toast appears only while the
                // fragment is visible to the user.
                showEmpty()

                if (userVisible)
                    toastCheckConnectionOrErrorDefault()
            }
        }
    }

    override fun saveItems(items: List<BrandKitFont?>) {
        setFonts(brandKitContext, items)
    }

    override fun savedItems() = getFonts(brandKitContext)

    /**
     * Editing is always allowed; any value assigned is ignored.
     */
    override var canEdit: Boolean get() = true; set(_) {}

    override fun onItemClick(v: View, position: Int) {
        // Outside edit mode, clicks on a card do nothing.
        if (editMode)
            showItemMenu(v, position)
    }

    override fun showItemMenu(v: View, position: Int) {
        // The item is read when the menu opens, so the delete action targets that item even if
        // positions shift later.
        val item = items[position]

        lifecycleActivity?.let { activity ->
            ActionPopupMenu(activity, v, Gravity.END).apply {
                addItems(R.id.delete to R.string.remove)
                inflate(R.menu.brand_kit_font)

                brandKit.button.remove.set(menu.findItem(R.id.delete))

                // Returns true for every menu item, but only delete acts.
                setOnMenuItemClickListener { mi ->
                    if (mi.itemId == R.id.delete)
                        deleteItem(item)
                    true
                }

                show()
            }
        }
    }

    fun uploadFont(subsets: String, fontFamily: String, style: String, existsOnGoogle: Boolean) {
        // Without a saved font list for this context, nothing is shown and no upload starts.
        if (getFonts(brandKitContext) == null)
            return

        // The overlay starts indeterminate; later cmdFileUploadProgress events can set real
        // progress.
        getCachedView(R.id.flProgress)?.visibility = View.VISIBLE
        (getCachedView(R.id.progressBarUpload) as ProgressBar?)?.isIndeterminate = true

        lifecycleActivity?.let { activity ->
            Fonts.addFontToBrandKit(activity, brandKitContext, subsets, fontFamily, style, existsOnGoogle) { font ->
                if (font != null) {
                    // When the family is already listed, those entries are removed, and the new
                    // font is then inserted at the top.
                    val existingFonts = items.filter { it.family == font.family }

                    existingFonts.forEach { removeItem(it) }
                    // When removing the family's old entries leaves the list empty, a full reload
                    // replaces the insert.
                    if (isEmpty())
                        reload()
                    else
                        insertItem(0, font)
                }

                // The overlay is hidden whether or not a font came back.
                getCachedView(R.id.flProgress)?.visibility = View.GONE
            }
        }
    }

    override fun remove(item: BrandKitFont): BrandKitFont? {
        // The matching Google font is unmarked first, whether or not the removal then succeeds.
        Fonts.getGoogleFonts().firstOrNull { it.family == item.family }?.setSelected(brandKitContext, false)

        // Font families are rebuilt from the remaining saved fonts only when the superclass
        // actually removed the item.
        return super.remove(item)?.also {
            getFonts(brandKitContext)?.let { setFontFamilies(brandKitContext, brandKitContext.toFamilies(it)) }
        }
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdBrandKitItemsUpdated" -> {
                // Reloads only for font updates; other asset types are ignored.
                if (event.data == BrandKitAssetType.FONT)
                    reload()
            }
            "cmdFileUploadProgress" -> {
                if (lifecycleActivity?.isFinishing == false) {
                    getCachedView(R.id.flProgress)?.visibility = View.VISIBLE
                    val progress = event.data as? UploadProgress
                    (getCachedView(R.id.progressBarUpload) as ProgressBar?)?.progress = progress?.progress ?: 0
                    (getCachedView(R.id.progressBarUpload) as ProgressBar?)?.isIndeterminate = progress?.indeterminate == true
                }
            }
            "cmdFontSelected" -> {
                if (lifecycleActivity?.isFinishing == false && isAlive) {
                    (event.data as? GoogleFont)?.let { googleFont ->
                        uploadFont(googleFont.variants.values.first(), googleFont.family, googleFont.styles.values.first(), false)
                    }
                }
            }
            "cmdFileUploaded" -> {
                if (lifecycleActivity?.isFinishing == false && isAlive) {
                    getCachedView(R.id.flProgress)?.visibility = View.GONE

                    // event.name and event.text must be present; the !! throws otherwise. The name
                    // is split into family and variant.
                    val (fontFamily, style) = parseFontFamilyAndVariant(event.name!!)
                    uploadFont(event.text!!, fontFamily, style, true)
                }
            }
            "cmdFileUploadFail" -> {
                if (lifecycleActivity?.isFinishing == false)
                    getCachedView(R.id.flProgress)?.visibility = View.GONE
            }
        }
    }

    /**
     * Both parameters are ignored; the dialog receives only the brand kit context's ordinal.
     */
    override fun showFontSources(type: String, elementType: BrandKitAssetType) {
        getToolbarActivity()?.let { activity ->
            val fragment = DialogScreen.FONT_SOURCES.create()
            fragment.withArgs("argBrandKitContext" to brandKitContext.ordinal)
            activity.showDialogFragmentDefaults(fragment)
        }
    }

    override fun onPause() {
        // Stops the font request thread before the superclass pauses.
        Fonts.quitRequestThread(requireActivity())

        super.onPause()
    }

    /**
     * Requires login; then adding is allowed when no font families are loaded, no saved list
     * exists for this context, or the superclass allows it.
     */
    override fun canAddFonts() = isLoggedIn && (
            Fonts.getFontFamilies().isEmpty() ||
                    getFonts(brandKitContext) == null ||
                    super.canAddFonts()
    )

    /**
     * Searching collapses the grid to one column; otherwise company kits use 4 columns and user
     * kits 3.
     */
    override val columnCount get() = if (!isQueryEmpty()) 1 else if (brandKitContext.isCompany) 4 else 3

    override fun isQueryEmpty() = searchQuery.isEmpty()

    override fun getLayoutId(viewType: Int) =
        when(viewType) {
            -2 -> R.layout.item_brand_kit_section_fonts
            0 -> R.layout.item_brand_kit_font_family
            1 -> R.layout.item_brand_kit_font_add
            else -> super.getLayoutId(viewType)
        }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitFont> =
        when (viewType) {
            -2 -> AddButtonViewHolder(v, resString(R.string.fonts))
            0 -> ViewHolder(v)
            else -> super.createViewHolder(v, viewType)
        }

    override val elementType get() = BrandKitAssetType.FONT

    override fun refreshItem(item: BrandKitFont) {
        if (isAlive) {
            (recyclerView.findViewHolderForAdapterPosition(toPosition(items.indexOf(item))) as? ViewHolder)?.let {
                    it.expanded(item, item !in selectedFonts)
                }
        }
    }

    inner class ViewHolder(v: View) : ElementViewHolder(v) {
        val progressBar: View = v.findViewById(R.id.progressBar)
        val fontFamilyView: TextView = v.findViewById(R.id.tvFontFamily)
        val stylesContainer: ViewGroup = v.findViewById(R.id.llStyles)

        override fun bind(position: Int, item: BrandKitFont) {
            super.bind(position, item)

            // singleOrNull yields null when there are zero or several TTF sources, so only a
            // single-source family gets a style in its title.
            val defaultVariant = item.sources.singleOrNull { it.type == "ttf" }?.variant
            val maxVariant = defaultVariant?.let { camelCaseToWords(it.toFontStyle) }
            val minVariant = item.findClosestVariant("regular").toFontStyle

            fontFamilyView.text =
                if (maxVariant == null || maxVariant == "Regular")
                    item.family
                else
                    "${item.family} $maxVariant"
            // Clears the typeface so a recycled holder does not show the previous font while the
            // new one loads.
            fontFamilyView.typeface = null

            progressBar.visibility = View.VISIBLE
            lifecycleActivity?.let { activity ->
                Fonts.loadTypeface(activity, brandKitContext.toFamilies(mutableListOf(item)).toList(), minVariant) { typeface ->
                    if (this@ViewHolder.currentPosition == position) {
                        progressBar.visibility = View.INVISIBLE
                        fontFamilyView.typeface = typeface
                    }
                }

                // Reapplies the saved expansion state; this is skipped when there is no activity.
                expanded(item, item in selectedFonts)
            }
        }

        fun expanded(item: BrandKitFont, expanded: Boolean) {
            if (expanded)
                selectedFonts += item
            else
                selectedFonts -= item

            // Rows are always removed first, so collapsing leaves the container empty and
            // expanding never duplicates rows.
            stylesContainer.removeAllViews()

            if (expanded) {
                // An invalid holder position adds no rows but keeps the set change.
                val position = validPosition
                if (position != null) {
                    // Adds one row per TTF style of the font family
                    items[position].let { item ->
                        item.sources.forEach {
                            if (it.type == "ttf") {
                                val style = camelCaseToWords(it.variant.toFontStyle)
                                val vStyle = inflateViewWithDefaults(stylesContainer, R.layout.font_style)
                                val progressBar = vStyle.findViewById<View>(R.id.progressBar)
                                val tvFontFamily = vStyle.findViewById<TextView>(R.id.tvFontFamily).apply {
                                    text = item.family
                                    typeface = null
                                }
                                vStyle.findViewById<TextView>(R.id.tvStyle).text = style

                                lifecycleActivity?.let { activity ->
                                    Fonts.loadTypeface(activity, brandKitContext.toFamilies(mutableListOf(item)).toList(), style) { typeface ->
                                        if (this@ViewHolder.currentPosition == position) {
                                            progressBar.visibility = View.INVISIBLE
                                            tvFontFamily.typeface = typeface
                                        }
                                    }
                                } ?: return

                                stylesContainer.addView(vStyle)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Deliberately empty: font cards have no editable field to focus.
         */
        override fun setEditFocus(hasFocus: Boolean) {
        }
    }

    /**
     * A cached null counts as a miss, so ids that were not found are looked up again on each call,
     * and the result is stored each time.
     */
    override fun getCachedView(id: Int): View? =
            (viewCache
                    ?: HashMap<Int, View?>().also { viewCache = it })[id]
                    ?: view
                            ?.findViewById<View>(id)
                            .also { viewCache!![id] = it }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the cache after the superclass tears down the view, so the next view is looked up
        // fresh.
        clearViewCache()
    }

    /**
     * Fonts keep their insertion order; drag reordering is off.
     */
    override val isReorderable get() = false
}

/*
 * Shows a pull-out panel of colors to apply to the current editor item, in one of two layouts
 * picked by the app bar offset: a horizontal strip with duplicate colors removed when collapsed,
 * and a grid split into sections when expanded. The cache getter rebuilds the list from several
 * sources: argument options, recent colors, colors delivered by the cmdShowColors event, brand-kit
 * colors and palettes, and fixed defaults. onCreate reads the arguments. refreshFromNetwork posts
 * cmdRequestColors and fetches missing brand-kit data, and every reply goes through
 * updateWhenLoaded, which reloads only once all inputs are present. Tapping a color posts
 * cmdColorSelected, while the custom item and section menus open ColorPickerActivity, and its
 * result triggers a reload.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.getColors
import com.dorderio.app.model.getPalettes
import com.dorderio.app.utilities.addRecentColor
import com.dorderio.app.utilities.getRecentColors
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.isFeatureEnabled
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.tintDrawable
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.placeToaster as placeToasterRes
import com.dorderio.core.util.iToast as showViewToast
import com.dorderio.flyers.R
import com.google.android.material.appbar.AppBarLayout
import extensions.args as fragmentArguments
import extensions.isAlive as isActive
import ui.tint as setTint
import com.dorderio.core.util.toolbarActivity
import common.ScreenId
import resources.toHexColor as colorToHex
import resources.dimen
import resources.dp
import resources.drawable
import resources.backgroundColor as fragmentBackgroundColor
import ui.iconTint
import graphics.luminance
import graphics.parseColor
import resources.getString as string
import kotlin.math.abs
import menus.ActionPopupMenu
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import panels.PullOutFragment

open class PullOutColorPicker : PullOutFragment() {

    /**
     * Plain swatch holder used for view type 0; it only paints the circle with the item's color,
     * and PaletteViewHolder builds on it.
     */
    open inner class ColorViewHolder(view: View) : ViewHolder(view, true) {
        val colorCircle: CardView = view.findViewById(R.id.cvCircle)

        override fun bind(i: Int, cols: AvailableColor) {
            colorCircle.setCardBackgroundColor(cols.color)
        }
    }

    /**
     * Used for view type 4, which getItemViewType gives only in collapsed mode to items whose
     * palette has more than one color; it adds a palette icon over the swatch.
     */
    inner class PaletteViewHolder(view: View) : ColorViewHolder(view) {
        val paletteIcon: ImageView = view.findViewById(R.id.ivPalette)

        override fun bind(i: Int, cols: AvailableColor) {
            colorCircle.setCardBackgroundColor(cols.color)

            // The color is rebuilt from its red, green and blue channels so alpha is dropped
            // before the luminance test. The icon turns black when the swatch's luminance is
            // within 0.1 of white's (for example a very pale grey); otherwise it is white.
            val parsed = Color.rgb(Color.red(cols.color), Color.green(cols.color), Color.blue(cols.color))
            paletteIcon.imageResource = R.drawable.ic_palette_24dp
            paletteIcon.setTint(if (abs(luminance(parsed) - luminance(Color.WHITE)) < 0.1) Color.BLACK else Color.WHITE)
        }
    }

    /**
     * Header row for one section; it spans the full grid width, and its item carries section =
     * true with the section's name, type and palette.
     */
    inner class SectionViewHolder(view: View) : ViewHolder(view, true) {
        val titleView: TextView = view.findViewById(R.id.tvName)
        val moreButton: View = view.findViewById(R.id.bMore)

        init {
            setFullSpan(view, true)

            // Opens ColorPickerActivity for the header's own item; because that item is a section,
            // openColorPicker sends the "more options" text, disables the no-color option and
            // hides the custom color wheel.
            setClickAction(moreButton) { i ->
                openColorPicker(items[i])
            }

            moreButton.placeToasterRes(R.string.more_options)
        }

        override fun bind(i: Int, cols: AvailableColor) {
            // Tags the more button with a test key made from the section's type name.
            colorPicker.button.moreOptions.set(moreButton, cols.type.name)

            titleView.text = cols.name
            // Recent and user-asset sections always show the menu button, company-asset sections
            // only while the "assets_manage" feature is on, and design, extracted and default
            // sections never do.
            moreButton.visibility = when (cols.type) {
                ColorsType.USER_ASSETS, ColorsType.RECENT -> View.VISIBLE
                ColorsType.COMPANY_ASSETS -> if (isFeatureEnabled("assets_manage")) View.VISIBLE else View.GONE
                else -> View.GONE
            }
        }
    }

    open inner class ButtonViewHolder(view: View) : ViewHolder(view, true) {
        override fun bind(i: Int, cols: AvailableColor) {
            // Picks a test key for the special buttons; any other type clears the key so that a
            // reused view does not keep the key of its previous item.
            val key = when (cols.type) {
                ColorsType.NONE -> colorPicker.button.noColor
                ColorsType.CUSTOM -> colorPicker.button.colorWheel
                ColorsType.USER_ASSETS -> colorPicker.button.addToBrandKit
                ColorsType.COMPANY_ASSETS -> colorPicker.button.addToCompanyAssets
                else -> null
            }

            if (key != null)
                key.set(itemView)
            else
                itemView.resetTestKey()
        }
    }

    /**
     * One row of the list, either a selectable color or, when section is true, a header whose
     * color is transparent and whose name is the title.
     */
    data class AvailableColor(
            @ColorInt val color: Int,
            val type: ColorsType,
            val name: String? = null,
            val palette: BrandKitPalette? = null,
            val section: Boolean = false
    ) {
        /**
         * Equality and hash use only the color, so AvailableColor(RED, RECENT) equals
         * AvailableColor(RED, DESIGN); the `it in collapsed` checks rely on this to drop a color
         * already listed under another type.
         */
        override fun equals(other: Any?) = color == (other as? AvailableColor)?.color

        override fun hashCode() = color
    }

    /**
     * Four load flags. refreshFromNetwork sets them and starts a fetch for each one that is false,
     * and each fetch callback sets its flag to true. updateWhenLoaded waits until all four are
     * true.
     */
    private var userColorsLoaded = false
    private var companyColorsLoaded = false
    private var userPalettesLoaded = false
    private var companyPalettesLoaded = false

    /**
     * Hex strings from "argOptions"; when non-null, the list holds only these parsed colors (plus
     * the no-color item) and no custom item.
     */
    private var options: Array<String>? = null

    /**
     * Colors from the cmdShowColors event; null until that event arrives, and set to an empty list
     * when options are given so the loading gate passes.
     */
    private var designColors: List<Int>? = null

    /**
     * Set together with designColors, from the event's extra, or an empty list when the extra is
     * not a list.
     */
    private var imageColors: List<Int>? = null

    /**
     * Read from the "item" argument and passed through unchanged to ColorPickerActivity.
     */
    private var item = 0

    private var showNoColorOption = false

    /**
     * Last known app bar vertical offset; compared with collapseThreshold to decide isCollapsed.
     */
    private var appBarOffset = 0

    /**
     * Zero means the threshold has not been computed yet; collapseThreshold fills it on first use.
     */
    private var cachedCollapseThreshold = 0

    override val screen: ScreenId = Screen.PULL_OUT_COLOR_PICKER
    val userContext: BrandKitContext = BrandKitContext.EDITOR_USER_ASSETS
    /**
     * Company sections exist only in the Dorderio app. Elsewhere every company step below is
     * skipped.
     */
    val companyContext: BrandKitContext? = if (isDorderioApp) BrandKitContext.EDITOR_COMPANY_ASSETS else null

    override fun isSelectable() = false
    override fun isSectionItem(item: AvailableColor) = item.section

    override fun isCollapsible() = true

    override val isDismissible: Boolean
        get() = true

    override val isFullScreen: Boolean
        get() = false

    override val layoutResId: Int
        get() = R.layout.fragment_pull_out_color_picker

    override val menuResId: Int
        get() = 0

    /**
     * Layout per view type; the numbers must match getItemViewType and createViewHolder: 1
     * section, 2 no color, 3 custom, 4 palette, anything else a plain swatch.
     */
    override fun getItemLayoutRes(viewType: Int) = when (viewType) {
        1 -> R.layout.item_color_section
        2 -> R.layout.item_color_none
        3 -> R.layout.item_color_custom
        4 -> R.layout.item_color_palette
        else -> R.layout.item_color
    }

    /**
     * Collapsed mode uses one column for the horizontal strip. Expanded mode divides the usable
     * width by one circle plus its two margins, using integer division; for example 1008 px left
     * with 96 px circles and 12 px margins gives 1008 / 120 = 8 columns.
     */
    override val columnCount: Int
        get() =
            if (isCollapsed) {
                1
            } else {
                val size = screenSize

                val totalMargins = dp(24)

                @Px
                val remainingSpace =
                        if (hasEditorBar)
                            // With an editor bar present, its width is subtracted twice.
                            size.x - totalMargins - 2 * dimen(R.dimen.editor_bar_size)
                        else
                            size.x - totalMargins

                @Px
                val colorSize = dimen(R.dimen.color_circle_diameter)

                @Px
                val colorMargin = dimen(R.dimen.color_circle_margin)

                remainingSpace / (colorSize + 2 * colorMargin)
            }

    /**
     * Refreshes the stored offset from the toolbar activity, keeping the old value when there is
     * none, so that isCollapsed below reads the current state.
     */
    override fun updateLayout() {
        super.updateLayout()

        appBarOffset = toolbarActivity?.verticalOffset ?: appBarOffset

        val isCollapsed = isCollapsed

        swipeRefreshLayout?.isEnabled = !isCollapsed

        // The cast expects the list's layout manager to be a LinearLayoutManager; this step only
        // switches it to horizontal when collapsed.
        if (isCollapsed)
            (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    /**
     * Builds the full list on each read. Parseable options take precedence over everything else.
     * Otherwise the collapsed branch merges sources into one list without duplicates, and the
     * expanded branch lays out titled sections, where the same color may appear in several
     * sections. Finally the no-color and custom items are put at the front.
     */
    override val cache: List<AvailableColor>
        get() {
            // Hex strings that parseColor cannot read are dropped, so an options array with no
            // valid entry yields only the front items.
            val colors = options?.mapNotNull { hex ->
                parseColor(hex)?.let { AvailableColor(it, ColorsType.OPTIONS) }
            }?.toMutableList() ?: if (isCollapsed) {
                val collapsed = mutableListOf<AvailableColor>()

                // Only palettes that have at least one color are kept; a null result from
                // getPalettes becomes an empty list.
                val availableUserPalettes = getPalettes(userContext)?.mapNotNull { palette ->
                    palette.takeIf { palette.colors.isNotEmpty() }
                }?.toMutableList() ?: mutableListOf()

                // Null when there is no company context, and also when getPalettes returns null
                // for it.
                val availableCompanyPalettes = companyContext?.let { companyContext ->
                    getPalettes(companyContext)?.mapNotNull { palette ->
                        palette.takeIf { palette.colors.isNotEmpty() }
                    }?.toMutableList()
                }

                // The expression `?.isNotEmpty() != false` is true both when the company list has
                // palettes and when it is null, so without a company context the default palettes
                // are always put first.
                if (availableUserPalettes.isNotEmpty() || availableCompanyPalettes?.isNotEmpty() != false) {
                    userContext.defaultPalette?.let {
                        availableUserPalettes.add(0, it)
                    }

                    companyContext?.let {
                        with (it) {
                            it.defaultPalette?.let {
                                availableCompanyPalettes?.add(0, it)
                            }
                        }
                    }
                }

                // Every recent color, each typed RECENT so that a tap records it again.
                val recent = getRecentColors().map { AvailableColor(it, ColorsType.RECENT) }

                // Up to three recent colors lead the strip, ahead of all palettes.
                collapsed += recent.take(3)

                // Add each user palette as its first color
                availableUserPalettes
                        .filter { it.colors.isNotEmpty() }
                        .map { palette ->
                            AvailableColor(
                                    palette.colors.first().color,
                                    ColorsType.USER_ASSETS,
                                    if (palette.colors.size > 1) palette.name else palette.colors.first().name,
                                    palette)
                        }
                        .let(collapsed::addAll)

                // Add each company palette as its first color
                (availableCompanyPalettes ?: listOf())
                        .filter { it.colors.isNotEmpty() }
                        .map { palette ->
                            AvailableColor(
                                    palette.colors.first().color,
                                    ColorsType.COMPANY_ASSETS,
                                    if (palette.colors.size > 1) palette.name else palette.colors.first().name,
                                    palette)
                        }
                        .let(collapsed::addAll)

                // Add recently used colors that are not listed yet
                recent.filterNotTo(collapsed) { it in collapsed }

                collapsed.take(7)

                // Runs only when neither side has a palette; a null company list counts as empty
                // here. A default palette added above makes the user list non-empty, which skips
                // this block.
                if (availableUserPalettes.isEmpty() && availableCompanyPalettes?.isEmpty() != false) {
                    // With both user and company colors available, each gets a smaller limit
                    val userColors = getColors(userContext)
                    val companyColors = companyContext?.let(::getColors)
                    val maxColumnCount =
                            if (userColors.isNullOrEmpty() || companyColors.isNullOrEmpty())
                                10
                            else
                                5

                    // Add colors within the limit, prioritising user ones
                    getColors(userContext)?.takeIf { it.isNotEmpty() }?.map {
                        // filterNotTo checks `collapsed` while adding to it, so a color repeated
                        // within this source is added only once.
                        AvailableColor(it.color, ColorsType.USER_ASSETS)
                    }?.let { userAssetColors ->
                        userAssetColors.filterNotTo(collapsed) { it in collapsed }
                        collapsed.take(maxColumnCount)
                    }

                    // Add colors within the limit
                    companyContext?.let(::getColors)?.takeIf { it.isNotEmpty() }?.map {
                        AvailableColor(it.color, ColorsType.COMPANY_ASSETS)
                    }?.let { companyAssetColors ->
                        companyAssetColors.filterNotTo(collapsed) { it in collapsed }
                        collapsed.take(maxColumnCount)
                    }
                }

                // Add all design colors
                designColors?.let { colors ->
                    colors.map { AvailableColor(it, ColorsType.DESIGN) }.filterNotTo(collapsed) { it in collapsed }
                }

                // Same condition as above; the user and company colors were already added there,
                // so the `in collapsed` filter drops each of them here.
                if (availableUserPalettes.isEmpty() && availableCompanyPalettes?.isEmpty() != false) {
                    // Add the remaining user colors
                    getColors(userContext)?.takeIf { it.isNotEmpty() }?.map {
                        AvailableColor(it.color, ColorsType.USER_ASSETS)
                    }?.let { userAssetColors ->
                        userAssetColors.filterNotTo(collapsed) { it in collapsed }
                    }

                    // Add the remaining company colors
                    companyContext?.let(::getColors)?.takeIf { it.isNotEmpty() }?.map {
                        AvailableColor(it.color, ColorsType.COMPANY_ASSETS)
                    }?.let { companyAssetColors ->
                        companyAssetColors.filterNotTo(collapsed) { it in collapsed }
                    }
                }

                // Add the remaining recently used colors
                recent.filterNotTo(collapsed) { it in collapsed }
                collapsed.drop(7)

                // Add all extracted colors
                imageColors?.let { colors ->
                    colors.map { AvailableColor(it, ColorsType.EXTRACTED) }.filterNotTo(collapsed) { it in collapsed }
                }

                // Add the default colors
                ColorsType.defaultColors().map { AvailableColor(it, ColorsType.DEFAULT) }.filterNotTo(collapsed) { it in collapsed }

                // Collapsed order: up to three recent colors, user palettes, company palettes, the
                // other recent colors, brand-kit colors, design colors, extracted colors,
                // defaults, with each color appearing once.
                collapsed
            } else {
                // Expanded layout: each source gets a header row followed by its colors, and
                // colors are not de-duplicated across sections.
                val availableColors = mutableListOf<AvailableColor>()

                // Add recently used colors
                val recent = getRecentColors()

                if (recent.isNotEmpty())
                    // The recent header is added only when there are recent colors, so an empty
                    // history leaves no empty section.
                    availableColors += AvailableColor(Color.TRANSPARENT, ColorsType.RECENT, string(R.string.recently_used), section = true)
                availableColors += recent.map { AvailableColor(it, ColorsType.RECENT) }

                // Add design colors
                if (designColors?.isNotEmpty() == true)
                    availableColors += AvailableColor(Color.TRANSPARENT, ColorsType.DESIGN, string(R.string.used_in_design), section = true)
                availableColors += designColors?.map { AvailableColor(it, ColorsType.DESIGN) } ?: emptyList()

                // Add user assets colors
                val userDef = userContext.defaultPalette
                // Loose user colors get a header only when a default palette exists; they still
                // appear without one, tagged with a null palette.
                userDef?.let {
                    availableColors += AvailableColor(Color.TRANSPARENT, ColorsType.USER_ASSETS, name = it.name, palette = it, section = true)
                }

                getColors(userContext)?.let { userColors ->
                    availableColors += userColors.map {
                        AvailableColor(it.color, ColorsType.USER_ASSETS, name = it.name, palette = userDef)
                    }
                }

                // Each user palette becomes its own section, its colors tagged with that palette
                // so openColorPicker can pass it on.
                getPalettes(userContext)?.forEach { palette ->
                    availableColors += mutableListOf<AvailableColor>().apply {
                        // Make sure the section header is included iff the palette is not empty
                        if (palette.colors.isNotEmpty())
                            add(AvailableColor(Color.TRANSPARENT, ColorsType.USER_ASSETS, name = palette.name, palette = palette, section = true))

                        addAll(palette.colors.map {
                            AvailableColor(it.color, ColorsType.USER_ASSETS, name = it.name, palette = palette)
                        })
                    }
                }

                // Add company assets colors
                val companyDef = companyContext?.defaultPalette
                // The company default palette header and the steps below depend on companyContext;
                // without it they add nothing.
                companyDef?.let {
                    availableColors += AvailableColor(Color.TRANSPARENT, ColorsType.COMPANY_ASSETS, name = it.name, palette = it, section = true)
                }

                companyContext?.let {
                    getColors(it)?.let { companyColors ->
                        availableColors += companyColors.map {
                            AvailableColor(it.color, ColorsType.COMPANY_ASSETS, name = it.name, palette = companyDef)
                        }
                    }
                }

                companyContext?.let {
                    getPalettes(it)?.forEach { palette ->
                        availableColors += mutableListOf<AvailableColor>().apply {
                            // Make sure the section header is included iff the palette is not empty
                            if (palette.colors.isNotEmpty())
                                add(AvailableColor(Color.TRANSPARENT, ColorsType.COMPANY_ASSETS, name = palette.name, palette = palette, section = true))

                            addAll(palette.colors.map {
                                AvailableColor(it.color, ColorsType.COMPANY_ASSETS, name = it.name, palette = palette)
                            })
                        }
                    }
                }

                // Add image colors
                if (imageColors?.isNotEmpty() == true)
                    availableColors += AvailableColor(Color.TRANSPARENT, ColorsType.EXTRACTED, string(R.string.used_in_images), section = true)
                availableColors += imageColors?.map { AvailableColor(it, ColorsType.EXTRACTED) } ?: emptyList()

                // Add all default colors
                availableColors += AvailableColor(Color.TRANSPARENT, ColorsType.DEFAULT, string(R.string.more), section = true)
                // The "More" header and the default colors are always appended, so the expanded
                // list is never empty.
                availableColors += ColorsType.defaultColors().map { AvailableColor(it, ColorsType.DEFAULT) }

                availableColors
            }

            // Add the no color and custom color items
            if (showNoColorOption)
                // The no-color item takes index 0; for example, with showNoColorOption on and no
                // options the list starts [none, custom, …].
                colors.add(0, AvailableColor(Color.TRANSPARENT, ColorsType.NONE))

            if (options == null)
                // The custom item follows the no-color item, or leads when that item is absent; it
                // is left out whenever options were given.
                colors.add(if (showNoColorOption) 1 else 0, AvailableColor(Color.TRANSPARENT, ColorsType.CUSTOM))

            return colors
        }

    /**
     * Keys passed to isCacheStale for the user and company brand-kit data, built from the
     * brand-kit colors screen's analytics key.
     */
    val userCacheKey: String
        get() = "${Screen.BRAND_KIT_COLORS.analyticsKey}_user_0"

    val companyCacheKey: String
        get() = "${Screen.BRAND_KIT_COLORS.analyticsKey}_company_0"

    /**
     * Because && binds tighter than ||, the list is empty when super says so, or when there are no
     * options, no design colors and no image colors and either the library is locked or every
     * brand-kit getter returns null.
     */
    override fun isEmpty(): Boolean =
        super.isEmpty() ||
                options == null &&
                designColors == null &&
                imageColors == null &&
                (!isLibraryUnlocked ||
                        getColors(userContext) == null &&
                        getPalettes(userContext) == null &&
                        (companyContext?.let(::getColors) == null) &&
                        (companyContext?.let(::getPalettes) == null))

    /**
     * Also counts as not loaded while the progressMain view is visible.
     */
    override val isLoaded: Boolean
        get() = super.isLoaded && findViewById(R.id.progressMain)?.visibility != View.VISIBLE

    /**
     * Needs a refresh when no option, design or image colors are set, when the library is unlocked
     * and the user cache is stale, or when a company context exists and its cache is stale.
     */
    override val needsRefresh: Boolean
        get () = options == null &&
                designColors == null &&
                imageColors == null ||
                isLibraryUnlocked && isCacheStale(userCacheKey) ||
                companyContext != null && isCacheStale(companyCacheKey)

    override val shadowView: View?
        get () = findViewById(R.id.vShadow)

    /**
     * Headers ignore taps and the custom item opens the picker. A palette with more than one color
     * in collapsed mode shows a popup of its swatches, and anything else applies the item's color
     * at once.
     */
    override fun onItemClick(v: View, i: Int) {
        val availableColor = items[i]

        if (availableColor.section)
            return

        if (availableColor.type == ColorsType.CUSTOM) {
            openColorPicker(availableColor)
            return
        }

        // Applying a color adds it to the recent list only for recordable types, then posts
        // cmdColorSelected carrying the color.
        val action: (c: Int) -> Unit = {
            if (availableColor.type.isRecordable)
                addRecentColor(it)

            Event("cmdColorSelected", it).post(0L)
        }

        if (availableColor.palette != null && availableColor.palette.colors.size > 1 && isCollapsed) {
            val color = iconTint

            // Without an attached activity the tap is dropped.
            val menu = ActionPopupMenu(activity ?: return, v, Gravity.START)

            // Palettes with a positive id get a title row with id -1; the click listener below
            // returns false for it, so choosing it applies nothing.
            if (availableColor.palette.id > 0L)
                menu.menu.add(0, -1, 0, availableColor.palette.name)

            // Menu item ids are the swatch indices, which lets the click listener map an item back
            // to palette.colors.
            availableColor.palette.colors.forEachIndexed { i, swatch ->
                val item = menu.menu.add(0, i, 0, swatch.hex)
                // The test key is the swatch hex without "#", lower-cased independent of locale.
                colorPicker.button[item] = swatch.hex.removePrefix("#").lowerCaseLocaleIndependent()

                // Each entry gets its own drawable, tinted with the swatch color and with iconTint
                // as the second color.
                val icon = v.drawable(R.drawable.solid_circle_stroked_32dp)
                icon.tintDrawable(swatch.color, color)
                item.icon = icon
            }

            menu.setOnMenuItemClickListener { item ->
                if (item.itemId < 0)
                    false
                else {
                    action(availableColor.palette.colors[item.itemId].color)
                    true
                }
            }

            menu.show()
        } else {
            action(availableColor.color)
        }
    }

    /**
     * Long press shows the item's name, or its hex value when the name is null or empty.
     */
    override fun onItemLongClick(v: View, i: Int) {
        val availableColor = items[i]

        v.showViewToast(if (!availableColor.name.isNullOrEmpty()) availableColor.name else colorToHex(availableColor.color))
    }

    /**
     * Returns 2 only for position -1 while the no-color option is shown; every other position gets
     * -2.
     */
    override fun getSpanSize(i: Int): Int =
            if (showNoColorOption && i == -1)
                2
            else
                -2

    /**
     * Order matters: a header is tested before its type, so a RECENT header gets type 1 and not a
     * swatch type.
     */
    override fun getItemViewType(i: Int): Int {
        val type = items[i]

        return when {
            type.section -> 1
            type.type == ColorsType.NONE -> 2
            type.type == ColorsType.CUSTOM -> 3
            // Matches the popup condition in onItemClick: multi-color palette items are drawn as
            // palettes only when collapsed.
            isCollapsed && (type.palette?.colors?.size ?: 0) > 1 -> 4
            else -> 0
        }
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<AvailableColor> =
            when (viewType) {
                1 -> SectionViewHolder(v)
                2, 3 -> ButtonViewHolder(v)
                4 -> PaletteViewHolder(v)
                else -> ColorViewHolder(v)
            }

    // region *** GENERAL LIFECYCLE *** *** ** * *   *   *    *    *
    fun readArguments() {
        // Called from onCreate and again after cmdSilentUpdate merges new arguments, so the fields
        // below always reflect the latest Bundle.
        fragmentArguments.run {
            item = getInt("item")
            // Text stickers never get "no color". In the Dorderio app, backgrounds get it only
            // when restrictions include a background object whose basic.image is missing or true.
            // Without argRestrictions they do not get it.
            showNoColorOption = ElementType.values()[getInt("argElementType")].let {
                // A missing "argElementType" reads as 0 and selects the first ElementType. Outside
                // the Dorderio app, and for any element other than a background inside it, every
                // type except text stickers gets the option.
                it != ElementType.textSticker && (!isDorderioApp || it != ElementType.background || if (containsKey("argRestrictions")) {
                    // Invalid JSON makes JSONObject throw, and a null string stored under the key
                    // fails the !! check.
                    val restrictions = JSONObject(getString("argRestrictions")!!).optJSONObject(ElementType.background.nameLowerCase)
                    // A missing "basic" object gives null, which differs from false, so the option
                    // is shown; when "basic" exists, optBoolean returns false for a missing
                    // "image" key, which hides it.
                    restrictions != null && restrictions.optJSONObject("basic")?.optBoolean("image") != false
                } else {
                    false
                })
            }
            // Stays null when the Bundle has no "argOptions", which selects the normal
            // multi-source list.
            options = getStringArray("argOptions")
        }
    }

    /**
     * Sends the clicked item's context to ColorPickerActivity: its type ordinal as "index", its
     * palette as JSON, and, for headers, the "more options" text with the custom wheel hidden and
     * no-color disabled.
     */
    fun openColorPicker(col: AvailableColor) {
        val params = arrayOf<Pair<String, Any?>>(
                "item" to item,
                "index" to col.type.ordinal,
                "text" to if (col.section) string(R.string.more_options) else null,
                "argDisableNoColorOption" to (!showNoColorOption || col.section),
                "argShowCustomColorPicker" to !col.section,
                "argPalette" to col.palette?.toJsonWithId()?.toString()
        )

        activity?.intentFor<ColorPickerActivity>(*params)?.also {
            it.putExtra("argBrandKitContext", when (col.type) {
                // Company items fall back to the editor company context when this build has none;
                // every other type uses the user context.
                ColorsType.COMPANY_ASSETS -> companyContext ?: BrandKitContext.EDITOR_COMPANY_ASSETS
                else -> userContext
            }.ordinal)
            // The extra combines design and image colors in a new list, leaving both fields
            // unchanged; it is null while designColors is null.
            it.putIntegerArrayListExtra("argColors", designColors?.toMutableList()?.apply { addAll(imageColors ?: listOf()) }?.let(::ArrayList))
        }.let {
            // Request code 9103 is the one onActivityResult checks.
            startActivityForResult(it, 9103)
        }
    }

    /**
     * Any result for 9103, whatever its result code, reloads the list and is forwarded to the
     * toolbar activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 9103) {
            reload()

            toolbarActivity?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        readArguments()
    }

    /**
     * Gate called after each fetch and after cmdShowColors; it reloads and refreshes only when
     * design and image colors exist and all four load flags are true.
     */
    fun updateWhenLoaded() {
        if (designColors != null && imageColors != null && userColorsLoaded && companyColorsLoaded && userPalettesLoaded && companyPalettesLoaded) {
            reload()
            refresh()
        }
    }

    /**
     * While options are absent and the editor colors or any user data are missing, it requests
     * what is missing and lets updateWhenLoaded finish. Company flags are not part of this test.
     * Otherwise it refreshes at once.
     */
    override fun refreshFromNetwork() {
        if (options == null && (designColors == null || imageColors == null || !userColorsLoaded || !userPalettesLoaded)) {
            // The editor's answer arrives as cmdShowColors; the request is posted after a
            // one-second delay.
            if (designColors == null || imageColors == null) {
                // Ask the editor for the colors in use
                runDelayed(1000L) {
                    Event("cmdRequestColors").post(0L)
                }
            }

            // A flag starts true when nothing needs fetching: the user flags when the library is
            // locked, or when cached data is non-empty and not stale. For example, an unlocked
            // library with stale user colors gives false and starts a fetch.
            userColorsLoaded = !isLibraryUnlocked || getColors(userContext)?.isNotEmpty() == true && !isCacheStale(userCacheKey)
            // Without a company context both company flags are true, so the gate never waits on
            // them.
            companyColorsLoaded = companyContext?.let { getColors(it)?.isNotEmpty() == true && !isCacheStale(companyCacheKey) } ?: true
            userPalettesLoaded = !isLibraryUnlocked || getPalettes(userContext)?.isNotEmpty() == true && !isCacheStale(userCacheKey)
            companyPalettesLoaded = companyContext?.let { getPalettes(it)?.isNotEmpty() == true && !isCacheStale(companyCacheKey) } ?: true

            // Each fetch result is ignored; its callback only marks its flag and retries the gate.
            if (!userColorsLoaded)
                userContext.fetch(BrandKitAssetType.COLOR, activity) { _ ->
                    userColorsLoaded = true
                    updateWhenLoaded()
                }

            if (!companyColorsLoaded)
                companyContext?.fetch(BrandKitAssetType.COLOR, activity) { _ ->
                    companyColorsLoaded = true
                    updateWhenLoaded()
                }

            if (!userPalettesLoaded)
                userContext.fetch(BrandKitAssetType.PALETTE, activity) { _ ->
                    userPalettesLoaded = true
                    updateWhenLoaded()
                }

            if (!companyPalettesLoaded)
                companyContext?.fetch(BrandKitAssetType.PALETTE, activity) { _ ->
                    companyPalettesLoaded = true
                    updateWhenLoaded()
                }
        } else {
            // With options, empty design and image lists are set so the loaded checks pass without
            // asking the editor.
            if (options != null) {
                designColors = emptyList()
                imageColors = emptyList()
            }

            refresh()
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdShowColors" -> {
                // The event data is cast unchecked to a list of ints.
                designColors = event.data as List<Int>
                imageColors = event.extra as? List<Int>  ?: listOf()

                updateWhenLoaded()
            }
            "cmdSilentUpdate" -> {
                // New arguments are merged into the existing Bundle, keeping keys the update does
                // not carry, and then read again.
                val args = fragmentArguments

                args.putAll(event.data as Bundle)

                readArguments()

                // A full clear is used only when needsRefresh holds; otherwise the list is rebuilt
                // from current data.
                if (needsRefresh)
                    clearAndReload()
                else
                    reload()
            }
            "cmdNotifyProUnlocked" -> {
                onProUnlocked()
            }
            "cmdBrandKitItemsUpdated" -> {
                // Only color and palette updates rebuild the list; other brand-kit changes are
                // ignored.
                if (event.data == BrandKitAssetType.COLOR || event.data == BrandKitAssetType.PALETTE)
                    reload()
            }
            else -> super.onEventMainThread(event)
        }
    }

    /**
     * App bar offsets are 0 when fully expanded and negative while scrolled; with a -48 px
     * threshold, offset -10 counts as collapsed and -100 does not.
     */
    val isCollapsed: Boolean
        get() = appBarOffset >= collapseThreshold

    val collapseThreshold: Int
        get() {
            // Zero marks an unset cache; dp(-16) is negative, so once set it is not recomputed.
            if (cachedCollapseThreshold == 0)
                cachedCollapseThreshold = dp(-16)

            return cachedCollapseThreshold
        }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // The old state is read before the new offset is stored, so the check below can spot a
        // crossing of the threshold.
        val wasCollapsed = isCollapsed
        appBarOffset = verticalOffset

        // The list is rebuilt only while the fragment is alive and the offset crosses the
        // threshold; with -48 px, going from -100 to -20 rebuilds, but going from -20 to -5 does
        // not.
        if (isActive && if (wasCollapsed) verticalOffset < collapseThreshold else verticalOffset >= collapseThreshold) {
            reset()
            reload()
        }
    }

    /**
     * Views cached by id for findViewById; cleared when the view is destroyed so lookups do not
     * return views from a destroyed layout.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun clearViews() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViews()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        recyclerView.run {
            setPadding(dp(12), 0, dp(12), dp(8))
            backgroundColor = this@PullOutColorPicker.fragmentBackgroundColor
        }
        // The grid is set up after the padding and background are applied.
        setupGrid(4)
    }

    override fun findViewById(id: Int): View? {
        if (viewCache == null)
            viewCache = hashMapOf()

        var v = viewCache!![id]

        // A miss stores null, and a stored null is looked up again on the next call, so a view
        // added later is still found.
        if (v == null) {
            v = view?.findViewById(id)

            viewCache!![id] = v
        }

        return v
    }

    override fun onResume() {
        super.onResume()
        // Resuming while not loaded, including while progressMain is still visible, triggers a
        // reload.
        if (!isLoaded) {
            reload()
        }
    }

    override fun setLoadingVisible(visible: Boolean) {
        super.setLoadingVisible(visible)
        // Mirrors the loading state onto the progress view, shown or gone.
        setProgressVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    companion object
    // endregion
}

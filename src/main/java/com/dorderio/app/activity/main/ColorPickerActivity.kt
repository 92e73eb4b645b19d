/*
 * Hosts a tabbed color picker whose page list is built from intent extras: a custom picker tab, up
 * to two brand kit tabs and several COLORS tabs (in design, recent, more). The flags and
 * ColorsType are read in onCreate before the base setup, and addPagesForTabs, restoredPage,
 * onPageSelected and onPageFragmentAttached all derive tab positions from those same values. Bus
 * events replace the colors list or palette, and a picked brand kit color is returned as the
 * activity result.
 */
package com.dorderio.app.activity.main

import analytics.Analytics
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import extensions.withArguments
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.ColorsType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.addRecentColor
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.flyers.R
import extensions.args as ensureArguments
import extensions.isShown
import screens.putIndex as setIndex
import com.dorderio.core.base.addPage
import org.json.JSONObject
import common.ScreenId
import kotlin.math.max

class ColorPickerActivity : PagerActivity() {
    var selectedItem = 0
    var colorsType: ColorsType? = null
    /**
     * Colors shown on the in-design page; replaced wholesale by cmdShowColors events.
     */
    var colors: ArrayList<Int>? = null
    var palette: BrandKitPalette? = null
    var brandKitContext: BrandKitContext? = null
    /**
     * Lower bound for restoredPage; it starts at the base class value and is replaced through the
     * restoredPage setter.
     */
    private var minPageCount = super.restoredPage
    var showBrandKitAndAddToRecent = true
    var showCustomColorPicker = true

    override fun addPagesForTabs() {
        // CUSTOM always gets this page, even when showCustomColorPicker is false, and it gets no
        // other page.
        if (showCustomColorPicker || colorsType == ColorsType.CUSTOM)
            addPage(Screen.CUSTOM_COLOR_PICKER, R.string.custom, testKey = colorPicker.button.custom.key)

        if (colorsType != ColorsType.CUSTOM) {
            if (showBrandKitAndAddToRecent) {
                // A null context passes both tests, so both brand kit tabs appear; a company
                // context shows only the workspace tab, and any other context shows only the user
                // tab.
                if (brandKitContext?.isCompany() != true)
                    addPage(Screen.BRAND_KIT_COLORS, R.string.my_assets, testKey = colorPicker.button.brandKit.key)

                if (brandKitContext == null || brandKitContext!!.isCompany())
                    addPage(Screen.BRAND_KIT_COLORS, R.string.workspace_assets, testKey = colorPicker.button.companyAssets.key)
            }

            // The in-design tab exists only when a colorsType was passed in.
            if (colorsType != null)
                addPage(Screen.COLORS, R.string.in_design, testKey = colorPicker.button.inDesign.key)

            addPage(Screen.COLORS, R.string.recent, testKey = colorPicker.button.recent.key)

            addPage(Screen.COLORS, R.string.more, testKey = colorPicker.button.more.key)
        }
    }

    /**
     * Reports not ready while the custom picker tab is current.
     */
    override val isMainScreenReady get() =
        currentPage != getPageIndex(Screen.CUSTOM_COLOR_PICKER) && super.isMainScreenReady

    /**
     * Computes the tab index for colorsType from the layout built in addPagesForTabs, never
     * returning less than minPageCount. Example: RECENT with a non-null brandKitContext and both
     * flags true gives 4 - 1 - 0 = 3, which matches the tabs custom, one brand kit tab, in design
     * and recent. With showBrandKitAndAddToRecent false, the result is 4 - 2 = 2. Types without a
     * case yield minPageCount.
     */
    override var restoredPage: Int
        get() =
            max(minPageCount, when (colorsType) {
                ColorsType.USER_ASSETS, ColorsType.COMPANY_ASSETS -> 1
                // Brand kit tabs that are not shown move the following tabs to the left
                ColorsType.DESIGN -> 3 - (if (showBrandKitAndAddToRecent) (if (brandKitContext == null) 0 else 1) else 2)
                ColorsType.RECENT -> 4 - (if (showBrandKitAndAddToRecent) (if (brandKitContext == null) 0 else 1) else 2)
                else -> minPageCount
            } - (if (showCustomColorPicker) 0 else 1))
        set(page) {
            // Setting only moves the lower bound, so the getter may still return a larger index.
            minPageCount = page
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // All configuration extras are read before super.onCreate, so the fields are already set
        // when the base class runs.
        showBrandKitAndAddToRecent =
            intent.getBooleanExtra("argShowBrandKitAndAddToRecent", showBrandKitAndAddToRecent)
        showCustomColorPicker =
            intent.getBooleanExtra("argShowCustomColorPicker", this.showCustomColorPicker)
        selectedItem = intent.getIntExtra("item", 0)
        if (intent.hasExtra("index"))
            // The index extra is a ColorsType ordinal; a value outside values() throws.
            colorsType = ColorsType.values()[intent.getIntExtra("index", 0)]
        colors = intent.getIntegerArrayListExtra("argColors")
        // argPalette holds palette JSON; when it is absent, palette stays null and palette update
        // events are ignored.
        palette = intent.getStringExtra("argPalette")?.let { BrandKitPalette(JSONObject(it)) }
        if (intent.hasExtra("argBrandKitContext"))
            // hasExtra guards the -1 default, which is not a valid ordinal.
            brandKitContext = BrandKitContext.values()[intent.getIntExtra("argBrandKitContext", -1)]

        super.onCreate(savedInstanceState)
        val title = messageText
        if (title != null) setTitle(title) else setTitle(R.string.pick_a_color)
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdBrandKitElementSelected" -> (event.data as? BrandKitColor)?.let {
                // Adds the color to recent colors only when that feature is shown, then returns
                // its id under item with RESULT_OK.
                if (showBrandKitAndAddToRecent)
                    addRecentColor(it.itemId)

                setResult(Activity.RESULT_OK, Intent().putExtra("item", it.itemId))
                finish()
            }

            "cmdShowColors" -> {
                // Ignored when there is no colorsType or the type is CUSTOM, because then no
                // in-design page exists. Colors from event.extra are appended after event.data.
                if (colorsType != null && colorsType != ColorsType.CUSTOM) {
                    colors = ArrayList<Int>(event.data as List<Int>)
                    (event.extra as? List<Int>)?.let(colors!!::addAll)
                    val pageIndex = getPageIndex(Screen.COLORS)
                    // A -1 from getPageIndex means there is no COLORS page, so nothing is pushed.
                    if (pageIndex > -1)
                        (fragments[pageIndex] as? Recycler<Int>)?.setItems(colors)
                }
            }

            "cmdAddColorToBrandKit" -> {
                val fragment = fragments[getPageIndex(Screen.BRAND_KIT_COLORS)]

                // When the brand kit page is missing or hidden, the page is removed and the same
                // event is posted again via event.post(300).
                if (fragment == null || !fragment.isShown()) {
                    removePage(Screen.BRAND_KIT_COLORS)
                    event.post(300)
                }
            }

            "cmdBrandKitPaletteUpdated" -> {
                palette?.let { _ ->
                    (event.data as? BrandKitPalette)?.let {
                        // Only the palette this picker was opened with is tracked. A true flag
                        // drops it from both the intent and the field. Otherwise the intent's
                        // argPalette is rewritten, and onPageFragmentAttached hands that value to
                        // pages attached later.
                        if (it.paletteId == palette!!.paletteId) {
                            if (event.flag == true)
                                intent.removeExtra("argPalette")
                            else
                                intent.putExtra("argPalette", it.toJsonWithId().toString())
                            palette = if (event.flag == true) null else it
                        }
                    }
                }
            }

            "cmdEditorCloseAndGo" -> finish()
        }
    }

    override fun onPageSelected(position: Int) {
        // Analytics fire only on a real change of tab. COLORS tabs are named by position: with
        // colorsType set and the first COLORS tab at index 3, index 3 logs design, 4 logs recent
        // and 5 logs default; without a colorsType, the first COLORS tab logs recent.
        if (position != currentPage) {
            val page = pages[position]
            Analytics.track(
                "Switched color picker tab", mapOf(
                    Pair(
                        "tab", lowerCaseLocaleIndependent(
                            when {
                                page == Screen.COLORS && colorsType != null && position == pages.indexOf(
                                    page
                                ) -> ColorsType.DESIGN.name
                                page == Screen.COLORS && position == pages.indexOf(page) +
                                        (if (colorsType != null) 1 else 0) -> ColorsType.RECENT.name
                                page == Screen.COLORS -> ColorsType.DEFAULT.name
                                else -> pages[position].name
                            }
                        )
                    )
                )
            )
        }

        super.onPageSelected(position)

        // refreshNavigation runs after the base handling whenever the custom picker tab becomes
        // current.
        if (position == getPageIndex(Screen.CUSTOM_COLOR_PICKER))
            refreshNavigation()
    }

    /**
     * CUSTOM has only the custom picker page, so no tab strip is shown.
     */
    override fun hasTabLayout() = colorsType != ColorsType.CUSTOM

    override fun onPageFragmentAttached(position: Int, page: ScreenId, pageFragment: ScreenFragment) {
        // Every page gets the same three shared arguments. With no brandKitContext, a
        // BRAND_KIT_COLORS page positioned past getPageIndex for that screen gets company assets
        // and any other page gets user assets, so the two brand kit tabs receive different
        // contexts.
        pageFragment.withArguments(
            "argShowBrandKitAndAddToRecent" to showBrandKitAndAddToRecent,
            "argPalette" to intent.getStringExtra("argPalette"),
            "argBrandKitContext" to (brandKitContext ?: if (page == Screen.BRAND_KIT_COLORS &&
                            position > getPageIndex(page)
            ) BrandKitContext.EDITOR_COMPANY_ASSETS
            else BrandKitContext.EDITOR_USER_ASSETS).ordinal
        )

        when {
            page == Screen.CUSTOM_COLOR_PICKER -> {
                val arguments = pageFragment.ensureArguments()
                arguments.putInt("item", selectedItem)
                arguments.putBoolean(
                    "argDisableNoColorOption",
                    intent.getBooleanExtra("argDisableNoColorOption", false)
                )
            }
            // COLORS tab roles follow the same position rule as the analytics names in
            // onPageSelected; only the in-design tab receives the colors list.
            page == Screen.COLORS && colorsType != null && position == pages.indexOf(page) -> {
                pageFragment.setIndex(ColorsType.DESIGN.ordinal)
                pageFragment.ensureArguments().putIntegerArrayList("argColors", colors)
            }
            page == Screen.COLORS && position == pages.indexOf(page) + (if (colorsType != null) 1 else 0) ->
                pageFragment.setIndex(ColorsType.RECENT.ordinal)
            page == Screen.COLORS -> pageFragment.setIndex(ColorsType.DEFAULT.ordinal)
        }
    }
}
